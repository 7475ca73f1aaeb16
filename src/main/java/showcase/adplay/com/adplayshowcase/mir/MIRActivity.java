/*
 * Collects an ad report through a form of six required text fields, two choice lists and a picked
 * screenshot, then uploads it as one request with a part for each value. Tapping submit checks the
 * fields in order and stops at the first empty one; otherwise the values, the spinner choices and
 * the image file go to submitMirData, which wraps each as a request body and sends it
 * asynchronously. While the file is sent, its byte progress comes back through the UploadCallbacks
 * methods into a horizontal progress dialog. Picking an image first needs storage permission; the
 * chosen image's path is kept in imageFile and shown as a preview until submit reads it.
 */
package showcase.adplay.com.adplayshowcase.mir;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.network.NetworkOperation;
import showcase.adplay.com.adplayshowcase.network.ProgressRequestBody;
import showcase.adplay.com.adplayshowcase.network.RetrofitClient;

/**
 * Implementing both listener interfaces lets the activity pass itself to every clickable view and
 * to ProgressRequestBody.
 */
public class MIRActivity extends AppCompatActivity implements View.OnClickListener, ProgressRequestBody.UploadCallbacks {

    private Toolbar toolbar;
    /**
     * The values sent on submit are read from these fields at that moment, not cached.
     */
    private EditText etAppWeb, etnetworkName, etKeyWords, etPublisherName, etMobileDesktop, etAdType, etBrandOrProduct, etAdvertiserName;
    private Button btnSubmit;
    private RelativeLayout rltvUploadImage;
    private TextView txtScreenShots;
    private ImageView imgSelectedImage;
    /**
     * Set from the picked image's path in onActivityResult; it stays null until a pick succeeds
     * and is passed to ProgressRequestBody as it is.
     */
    private File imageFile;
    /**
     * A new dialog is built on each submit; progress and response callbacks update and dismiss
     * whichever one is current.
     */
    private ProgressDialog pDialog;
    private Call<Object> callMir;
    private NetworkOperation networkOperation;
    /**
     * Both start empty and are overwritten by the spinner listeners; a Spinner reports its initial
     * selection once laid out, so they normally hold "App" and "Mobile" before any user choice.
     */
    private String appOrWeb = "", mobileOrdesk = "";
    private Spinner spinnerAppWeb, spinnerMobileOrDesk;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mir);

        toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        // The navigation icon exists only because home-as-up was enabled above, so this tint must
        // stay after those calls.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Views are bound here, after setContentView, since findViewById needs the inflated
        // layout.
        initUI();
        initAppWebSpinner();
        initMobileOrDesktopSpinner();

    }

    /**
     * The chosen label is stored verbatim and sent as the mobile-or-desktop part, so changing
     * these strings changes what the server receives.
     */
    private void initMobileOrDesktopSpinner() {
        spinnerMobileOrDesk = (Spinner) findViewById(R.id.spinnerMobileOrDesk);


        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("Mobile");
        arrayList.add("Desktop");

        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, arrayList);

        spinnerMobileOrDesk.setAdapter(customSpinnerAdapter);


        spinnerMobileOrDesk.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition returns the adapter's getItem, the String itself; position 1
                // gives "Desktop".
                mobileOrdesk = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Same pattern as the other spinner; the sent values keep the casing listed here, "App" and
     * "WEB".
     */
    private void initAppWebSpinner() {


        spinnerAppWeb = (Spinner) findViewById(R.id.spinnerAppWeb);


        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("App");
        arrayList.add("WEB");

        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(this, arrayList);

        spinnerAppWeb.setAdapter(customSpinnerAdapter);


        spinnerAppWeb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                appOrWeb = adapterView.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Every row is a new TextView built on each call, and the recycled view passed in is not used.
     */
    public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        private final Context activity;
        private ArrayList<String> items;

        // Constructor
        public CustomSpinnerAdapter(Context context, ArrayList<String> items) {
            this.items = items;
            activity = context;
        }

        @Override
        public int getCount() {
            return items.size(); // Returns total number of elements
        }

        @Override
        public Object getItem(int i) {
            return items.get(i); // Returns single item
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids are stable only while the list is unchanged.
            return i;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            // Use our own row to display the items in the drop down
            TextView txv = new TextView(MIRActivity.this);
            // setPadding takes pixels, while setTextSize with one argument takes scaled points.
            txv.setPadding(16, 16, 16, 16);
            txv.setTextSize(18);
            txv.setGravity(Gravity.CENTER_VERTICAL);
            txv.setText(items.get(position));
            txv.setTextColor(Color.parseColor("#000000"));

            return txv;
        }

        /**
         * The closed spinner shows the current choice centered, with a down arrow to signal it
         * opens.
         */
        @Override
        public View getView(int position, View convertVw, ViewGroup prnt) {
            // This row is displayed in the main spinner body
            TextView txv = new TextView(MIRActivity.this);
            txv.setGravity(Gravity.CENTER);
            txv.setPadding(16, 16, 16, 16);
            txv.setTextSize(16);
            // Arguments are left, top, right, bottom; a resource id of 0 means no drawable, so
            // only the right side gets the arrow.
            txv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_down, 0);
            txv.setText(items.get(position));
            txv.setTextColor(Color.parseColor("#000000"));

            return txv;
        }
    }


    /**
     * All six text fields get this activity as click listener, but their ids match no case in
     * onClick, so tapping them does nothing extra.
     */
    private void initUI() {
        imgSelectedImage = (ImageView) findViewById(R.id.imgSelectedImage);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        rltvUploadImage = (RelativeLayout) findViewById(R.id.rltvUploadImage);
        etAdvertiserName = (EditText) findViewById(R.id.etAdvertiserName);
        etBrandOrProduct = (EditText) findViewById(R.id.etBrandOrProduct);
        etKeyWords = (EditText) findViewById(R.id.etKeyWords);
        etPublisherName = (EditText) findViewById(R.id.etPublisherName);
        etnetworkName = (EditText) findViewById(R.id.etnetworkName);
        etAdType = (EditText) findViewById(R.id.etAdType);

        btnSubmit.setOnClickListener(this);
        rltvUploadImage.setOnClickListener(this);

        etAdvertiserName.setOnClickListener(this);
        etBrandOrProduct.setOnClickListener(this);
        etKeyWords.setOnClickListener(this);
        etPublisherName.setOnClickListener(this);
        etnetworkName.setOnClickListener(this);
        etAdType.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit: {
                // matches("") is true only for an empty string, so text of just spaces passes.
                // With advertiser and keywords both empty, only the advertiser field is flagged,
                // because the chain stops at the first empty field.
                if (etAdvertiserName.getText().toString().matches("")) {
                    etAdvertiserName.setError("required!");
                } else if (etBrandOrProduct.getText().toString().matches("")) {
                    etBrandOrProduct.setError("required!");
                } else if (etKeyWords.getText().toString().matches("")) {
                    etKeyWords.setError("required!");
                } else if (etPublisherName.getText().toString().matches("")) {
                    etPublisherName.setError("required!");
                } else if (etnetworkName.getText().toString().matches("")) {
                    etnetworkName.setError("required!");
                } else if (etAdType.getText().toString().matches("")) {
                    etAdType.setError("required!");
                }  else {
                    // The ad type text is passed as the optional1 argument, and imageFile may
                    // still be null here if no image was picked.
                    submitMirData(etAdvertiserName.getText().toString(), etBrandOrProduct.getText().toString(),
                            etKeyWords.getText().toString(), etPublisherName.getText().toString(),
                            etnetworkName.getText().toString(), etAdType.getText().toString(), mobileOrdesk, appOrWeb, imageFile);

                }

            }
            break;
            // Without both permissions this only asks for them; after granting, the user must tap
            // again to open the picker.
            case R.id.rltvUploadImage: {
                if (isReadStorageAllowed()) {
                    selectScreenShot();
                } else {
                    requestStoragePermission();
                }

            }
            break;

        }
    }

    /**
     * Parameter order mirrors uploadMIRReport's parts, so reordering either side sends values
     * under the wrong part.
     */
    private void submitMirData(String advertisername, String brandorproduct, String keywords, String publisherName,
                               String adnetwrokname, String optional1, String mobileorDesktop, String appWeb, File file) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setIndeterminate(false);
        // A maximum of 100 matches the percentage given to onProgressUpdate, and the determinate
        // style lets the bar show it.
        pDialog.setMax(100);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the dialog closes only when a response or failure callback dismisses
        // it.
        pDialog.setCancelable(false);
        pDialog.show();
        // The file body reports its send progress to this activity through the UploadCallbacks
        // methods.
        ProgressRequestBody fileBody = new ProgressRequestBody(file, this);

        // Each text value becomes its own text/plain part.
        RequestBody _advertisername = RequestBody.create(MediaType.parse("text/plain"),
                advertisername);
        RequestBody _brandorproduct = RequestBody.create(MediaType.parse("text/plain"),
                brandorproduct);
        RequestBody _keywords = RequestBody.create(MediaType.parse("text/plain"),
                keywords);
        RequestBody _publisherName = RequestBody.create(MediaType.parse("text/plain"),
                publisherName);
        RequestBody _adnetworkname = RequestBody.create(MediaType.parse("text/plain"),
                adnetwrokname);
        RequestBody _optional1 = RequestBody.create(MediaType.parse("text/plain"),
                optional1);
        RequestBody _mobileorDesktop = RequestBody.create(MediaType.parse("text/plain"),
                mobileorDesktop);

        RequestBody _appWeb = RequestBody.create(MediaType.parse("text/plain"),
                appWeb);

        // A service proxy is created on every submit from the shared Retrofit instance.
        networkOperation = RetrofitClient.getRetrofit().create(NetworkOperation.class);
        callMir = networkOperation.uploadMIRReport(_advertisername, _brandorproduct, _keywords, _publisherName, _adnetworkname, _optional1, _mobileorDesktop,
                _appWeb, fileBody);
        // enqueue sends in the background; on Android, Retrofit delivers these callbacks on the
        // main thread, so Toasts and dialog changes are allowed.
        callMir.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Retrofit calls onResponse for any HTTP status. An error code keeps the form open
                // with its values, as a failure does.
                Log.d("Fileupload", String.valueOf(response.body()));
                if (!response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Upload failed!", Toast.LENGTH_LONG).show();
                    pDialog.dismiss();
                    return;
                }
                Toast.makeText(getApplicationContext(), "Upload finish!", Toast.LENGTH_LONG).show();
                pDialog.dismiss();
                // Closing the activity only on success returns the user to the previous screen
                // with the report sent.
                finish();

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // The form stays open with its values, so the user can submit again.
                Log.d("Fileupload", t.getMessage());
                Toast.makeText(getApplicationContext(), "Upload failed!", Toast.LENGTH_LONG).show();
                pDialog.dismiss();

            }
        });
    }

    private void selectScreenShot() {

        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        // Request code 1 is not checked in onActivityResult, which treats any returned result as
        // this pick.
        startActivityForResult(pickPhoto, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled pick lands in the else branch with a notice; imageFile keeps its earlier
        // value.
        if (resultCode == RESULT_OK) {
            try {
                Uri selectedImage = imageReturnedIntent.getData();
                String path = getRealPathFromURI(selectedImage);
                // A missing path is raised as FileNotFoundException so it shares the catch below,
                // leaving imageFile and the preview unchanged.
                if (path == null) throw new FileNotFoundException("No file for " + selectedImage);
                // imageFile is set before the stream is opened, so if opening fails it already
                // points at the new path while the preview still shows the old image.
                imageFile = new File(path);
                InputStream imageStream = getContentResolver().openInputStream(selectedImage);
                // decodeStream returns null for data it cannot decode, which clears the preview.
                Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                imgSelectedImage.setImageBitmap(bmp);


            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }


        } else {
            Toast.makeText(this, "You haven't picked Image",
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up the file-system path of a content URI by querying its DATA column, taking the first
     * row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        // The path is null when the query returns no cursor or no rows.
        if (cursor == null) return null;
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the DATA
        // column; moveToFirst is false on an empty result, giving null.
        String path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        cursor.close();
        return path;
    }

    @Override
    public void onProgressUpdate(int percentage) {
        Log.d("Fileupload", String.valueOf(percentage));
        // Progress is applied to the dialog created in submitMirData, on its 0 to 100 scale.
        pDialog.setProgress(percentage);

    }

    @Override
    public void onError() {

    }

    @Override
    public void onFinish() {
        // Only logs; the dialog is dismissed in the response callbacks, not here.
        Log.d("Fileupload", "Finish");
    }

    public boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(MIRActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // True is returned only when both the write and the read permission are granted.
        int results = ContextCompat.checkSelfPermission(MIRActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);

        //If permission is granted returning true
        if (result == PackageManager.PERMISSION_GRANTED && results == PackageManager.PERMISSION_GRANTED)
            return true;

        //If permission is not granted returning false
        return false;
    }

    //Requesting permission
    public void requestStoragePermission() {

        // Both permissions are then asked for together under request code 1, which the system
        // answers in onRequestPermissionsResult.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(MIRActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    //This method will be called when the user will tap on allow or deny
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        //Checking the request code of our request
        if (requestCode == 1) {

            // An empty result array, as when the request is interrupted, asks again; a grant or a
            // denial ends here without opening the picker.
            if (grantResults.length == 0) {
                requestStoragePermission();
            }
        }
    }
}
