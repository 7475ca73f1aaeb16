/*
 * Runs the launcher screen: onCreate starts the background service and wires the one button to the
 * report form.
 */
package showcase.adplay.com.adplayshowcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import showcase.adplay.com.adplayshowcase.beacon.BDTestService;
import showcase.adplay.com.adplayshowcase.mir.MIRActivity;

/**
 * The launcher: starts BDTestService, which starts the point service, and opens the MIR report
 * form from its one button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs on every onCreate, so a recreated activity asks again; Android then delivers
        // another onStartCommand to the running service instead of creating a second one.
        startService(new Intent(this, BDTestService.class));

        findViewById(R.id.btnMir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is needed because inside the listener a plain this is the
                // listener, not a Context.
                startActivity(new Intent(MainActivity.this, MIRActivity.class));
            }
        });
    }
}
