package au.com.melmeren.data.api.rules;

import au.com.melmeren.domain.model.source.BeaconSource;

/**
 * A beacon source as the rules data gives it.
 */
public class BeaconDefinition extends BeaconSource {
}
