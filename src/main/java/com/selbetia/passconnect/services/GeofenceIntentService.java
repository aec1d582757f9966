/*
 * Handles geofence transition events from Google Play services by parsing each triggering
 * geofence's request ID to decide whether it belongs to an account or to a stored pass. Account
 * geofences are checked against the loaded accounts' relevant locations, or against the account's
 * own coordinates when it has none, and an enter transition shows a notification through
 * showLocationNotification. Pass geofences are matched against the pass's stored locations: enter
 * shows a notification and exit cancels it. Account geofences that match no account are collected
 * during the loop and removed through MainApp in one call afterwards.
 */
package com.selbetia.passconnect.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplateRelevantLocation;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassLocation;
import com.selbetia.passconnect.ui.AccountDetailsActivity;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeofenceIntentService extends IntentService
{
    public GeofenceIntentService()
    {
        super(GeofenceIntentService.class.getSimpleName());
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so the blocking
     * lookups below stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // Holds the request IDs of account geofences that match no account. It is filled
            // inside the loop and used only after every triggering geofence has been handled.
            List<String> invalidGeofenceIds = new ArrayList<String>();

            // An error event skips all parsing and leaves the list empty, so no geofence is
            // removed.
            if(geofencingEvent.hasError()) {
                iM3Logger.logError("Geofence event error: " + geofencingEvent.getErrorCode());
            } else {
                int transition = geofencingEvent.getGeofenceTransition();
                List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

                // Matches IDs with two semicolon-separated fields and then a pair of coordinates.
                // For example, "A;B;1.5,-2" gives group 1 "A", group 2 "B", group 3 "1.5" and
                // group 4 "-2".
                Pattern geoFencePattern = Pattern.compile("^(.*?);(.*?);([\\-\\d\\.]+),([\\-\\d\\.]+)$");
                
                for(Geofence triggeredGeofence : triggeredGeofences) {
                    // For example, "geoFence;T1;45.5,-73.6" splits into "geoFence", "T1" and
                    // "45.5,-73.6", and the last token then splits into "45.5" and "-73.6".
                    String geofenceTokens[] = triggeredGeofence.getRequestId().split(";");
                    String passTemplateId = geofenceTokens[1];
                    String locationTokens[] = geofenceTokens[2].split(",");

                    List<PMAccount> accounts = MainApp.getInstance().getAccounts();
                    // The account path needs the literal first token geoFence, a non-null account
                    // list and an authenticated API session. Every other case, including a
                    // geoFence ID while signed out, goes to the regex path below.
                    if(geofenceTokens[0].compareTo("geoFence") == 0 && accounts != null && PassMarketConsumerAPI.isAuthenticated()) {
                        iM3Logger.logInfo("Geofence triggered: " + triggeredGeofence.getRequestId());
                        // The coordinates are later compared with exact double equality, so the
                        // parsed text must yield exactly the stored values.
                        double latitude = Double.parseDouble(locationTokens[0]);
                        double longitude = Double.parseDouble(locationTokens[1]);

                        // The loops do not stop at the first match, so one fence can match several
                        // locations or accounts, and each match on enter shows its own
                        // notification.
                        boolean geoFenceValid = false;
                        for(PMAccount account : accounts) {
                            PMSearchPassTemplateRelevantLocation[] relevantLocations = account.getRelevantLocations();
                            if(relevantLocations != null && relevantLocations.length > 0) {
                                for(PMSearchPassTemplateRelevantLocation relevantLocation : relevantLocations) {
                                    if(relevantLocation.getPassTemplateId().compareTo(passTemplateId) == 0 && relevantLocation.getLatitude() == latitude && relevantLocation.getLongitude() == longitude) {
                                        geoFenceValid = true;

                                        if(transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                            showLocationNotification(account, relevantLocation);
                                        }
                                    }
                                }
                            } else {
                                // When an account has no relevant locations, the middle token is
                                // compared with the account ID instead of a pass template ID.
                                if(latitude == account.getLatitude() && longitude == account.getLongitude() && passTemplateId.compareTo(account.getAccountId()) == 0) {
                                    geoFenceValid = true;

                                    if(transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                        // Default beacon message
                                        showLocationNotification(account, null);
                                    }
                                }
                            }
                        }

                        if(!geoFenceValid) {
                            invalidGeofenceIds.add(triggeredGeofence.getRequestId());
                        }
                    } else {
                        iM3Logger.logInfo("Geofence triggered: " + triggeredGeofence.getRequestId());

                        // IDs that do not match the pattern are ignored on this path, and they are
                        // never added to the removal list.
                        Matcher matcher = geoFencePattern.matcher(triggeredGeofence.getRequestId());
                        if (matcher.matches()) {
                            // Group 2 is passed before group 1, in this argument order.
                            Pass pass = Pass.find(this, matcher.group(2), matcher.group(1));
                            if (pass != null) {
                                double latitude = Double.parseDouble(matcher.group(3));
                                double longitude = Double.parseDouble(matcher.group(4));

                                // Every location with exactly these coordinates is acted on. Any
                                // transition other than enter or exit does nothing.
                                for (PassLocation location : pass.getLocations()) {
                                    if (location.getLatitude() == latitude && location.getLongitude() == longitude) {
                                        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                            NotificationHelper.showPassNotification(GeofenceIntentService.this, 2, pass, null, location.getRelevantText(), pass.getDisplayName(), location.getRelevantText());
                                        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                                            // Uses the same 2 and pass as the enter branch above.
                                            NotificationHelper.cancelPassNotification(GeofenceIntentService.this, 2, pass);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if(!invalidGeofenceIds.isEmpty()) {
                // Removal runs once per event with all unmatched IDs together. Pass geofences are
                // never removed here.
                MainApp.getInstance().removeGeofences(invalidGeofenceIds);
            }
        }
    }
    
    /**
     * Builds an Intent for AccountDetailsActivity carrying the account and an is_favorite value of
     * true, then hands it to the notification. The notification ID comes from the relevant
     * location's hashCode, or from the account's hashCode in the fallback case.
     */
    private void showLocationNotification(PMAccount account, PMSearchPassTemplateRelevantLocation relevantLocation)
    {
        Context context = MainApp.getInstance().getApplicationContext();

        Intent intent = new Intent(context, AccountDetailsActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("is_favorite", true);

        if(relevantLocation != null) {
            NotificationHelper.showGeofenceNotification(context, relevantLocation.hashCode(), account.getAccountName(), relevantLocation.getRelevantText(), intent);
        } else {
            // No relevant locations, so fallback on default beacon message
            String beaconMessage = account.getDefaultBeaconMessage();
            // A null or empty default message shows no notification at all.
            if(beaconMessage != null && beaconMessage.length() > 0) {
                NotificationHelper.showGeofenceNotification(context, account.hashCode(), account.getAccountName(), beaconMessage, intent);
            }
        }
    }
}
