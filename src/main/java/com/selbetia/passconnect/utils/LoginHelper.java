/*
 * Runs a consumer login and, on success, finishes setting up the session before the caller hears
 * of it. The consumer id is stored in default preferences and set as the crash reporter's
 * username, the consumer's passes are fetched into MainApp, and in loyalty builds a loyalty pass
 * is made sure to exist. LoginListener wraps the caller's listener, which may be null, and
 * forwards onStarted, onCanceled and onFailed at once, but holds back onCompleted until the chain
 * of nested requests ends. Control runs from logIn to saveConsumer, loadPasses, handlePasses and
 * ensureLoyaltyPass, which may start pass creation and account favoriting side by side.
 */
package com.selbetia.passconnect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
import com.google.gson.Gson;
import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.PMConnection;
import com.selbetia.passconnect.api.PMConnectionListener;
import com.selbetia.passconnect.api.PMError;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginExternalRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.ui.SearchActivity;
import com.tsc.passconnect.R;

import java.util.concurrent.atomic.AtomicInteger;

public class LoginHelper {

    /**
     * Returns the login connection without calling start() on it, unlike the nested requests
     * started further down.
     */
    public static PMConnection<PMConsumer> loginWithRequest(Context context, PMConsumerLoginRequest request, PMConnectionListener<PMConsumer> listener) {

        return PassMarketConsumerAPI.logIn(request,
            new LoginListener(context, listener));
    }

    /**
     * Same flow as loginWithRequest for an external login request; the resulting consumer goes
     * through the same save and pass-loading chain.
     */
    public static PMConnection<PMConsumer> loginWithExternalRequest(final Context context, PMConsumerLoginExternalRequest request, PMConnectionListener<PMConsumer> listener) {

        return PassMarketConsumerAPI.logInExternal(request,
            new LoginListener(context, listener));
    }

    private static abstract class BaseListener<Model> implements PMConnectionListener<Model> {

    }

    /**
     * Sits between the API and the caller's listener, delaying the caller's onCompleted until
     * passes are loaded and, in loyalty builds, a loyalty pass exists.
     */
    static class LoginListener implements PMConnectionListener<PMConsumer> {

        /**
         * May be null; every forward checks it first.
         */
        final PMConnectionListener<PMConsumer> listener;
        private final Context context;

        public LoginListener(Context context, PMConnectionListener<PMConsumer> listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onStarted(PMConnection<PMConsumer> connection) {
            if (listener != null) {
                listener.onStarted(connection);
            }
        }

        @Override
        public void onCompleted(PMConsumer consumer) {
            // Completion is not forwarded here; saveConsumer starts the follow-up requests, and
            // the end of those triggers the caller's onCompleted.
            saveConsumer(consumer);
        }

        @Override
        public void onCanceled() {
            if (listener != null) {
                listener.onCanceled();
            }
        }

        @Override
        public void onFailed(PMError error) {
            if (listener != null) {
                listener.onFailed(error);
            }
        }


        public void saveConsumer(PMConsumer consumer) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            settings.edit().putString("consumer_id", consumer.getConsumerId()).apply();
            Crittercism.setUsername(consumer.getConsumerId());

            loadPasses(consumer);

        }

        private void loadPasses(final PMConsumer consumer) {
            // The PRODUCTION server uses the production agency id; any other server uses the stage
            // id.
            String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION
                ? context.getString(R.string.agency_id_production) : context.getString(R.string.agency_id_stage);

            PassMarketConsumerAPI.getPasses(agencyId, new PMConnectionListener<PMConsumerPass[]>() {
                // Left empty because the caller was already told onStarted for the login
                // connection.
                @Override
                public void onStarted(PMConnection<PMConsumerPass[]> connection) {

                }

                @Override
                public void onCompleted(PMConsumerPass[] passes) {
                    handlePasses(passes);
                }

                @Override
                public void onCanceled() {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                }

                @Override
                public void onFailed(PMError error) {
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                }

                public void handlePasses(PMConsumerPass[] passes) {

                    // The passes are stored in MainApp first because ensureLoyaltyPass reads them
                    // back from there.
                    MainApp.getInstance().setConsumerPasses(passes);

                    // Only loyalty builds take the extra step; other builds complete with the
                    // consumer as soon as the passes are stored.
                    if (BuildConfig.appType == AppType.LOYALTY) {
                        ensureLoyaltyPass(consumer);
                    } else {
                        if (listener != null) {
                            listener.onCompleted(consumer);
                        }
                    }
                }

            }).start();
        }

        /**
         * Expects the consumer's passes to be stored in MainApp already.
         */
        final void ensureLoyaltyPass(final PMConsumer consumer) {

            // The first pass of loyalty type ends the method with completion, so no pass is
            // created and no account is favorited.
            for (PMConsumerPass pass : MainApp.getInstance().getConsumerPasses()) {
                if (pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                    if (listener != null) {
                        listener.onCompleted(consumer);
                    }
                    return;
                }
            }

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String templateId;
            // Picks the default template id by server; the selected account's template may replace
            // it below.
            if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION){
                templateId = context.getString(R.string.loyalty_default_template_id_production);
            }
            else{
                templateId = context.getString(R.string.loyalty_default_template_id_stage);
            }

            if (SearchActivity.getSelectedAccount() != null) {
                // The loop does not break, so the last loyalty template wins: templates [loyalty
                // A, coupon B, loyalty C] give C. With no selected account or no loyalty template,
                // the server default stays.
                for (PMSearchPassTemplate template : SearchActivity.getSelectedAccount().getTemplates()) {
                    if (template.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
                        templateId = template.getPassTemplateId();
                    }
                }
            }

            // Completes once the pass is created and, if needed, the account is favorited
            final AtomicInteger pending = new AtomicInteger(2);
            // Whichever of this request and the favorite request succeeds second brings pending to
            // 0 and completes the login.
            PassMarketConsumerAPI.createPass(templateId, new PMConnectionListener<PMConsumerPass>() {
                @Override
                public void onStarted(PMConnection<PMConsumerPass> connection) {
                }

                @Override
                public void onCompleted(PMConsumerPass pass) {
                    onLoyaltyPassCreated(pass);
                }

                @Override
                public void onCanceled() {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                }

                @Override
                public void onFailed(PMError error) {
                    // A failed pass creation logs the session out in MainApp before the caller
                    // gets the error.
                    MainApp.getInstance().logOut();
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                }

                public void onLoyaltyPassCreated(PMConsumerPass pass) {

                    Gson gson = new Gson();
                    // The new pass is kept as JSON under "loyalty_pass" and merged into MainApp's
                    // passes before the count-down.
                    String promotedPass = gson.toJson(pass);

                    preferences.edit().putString("loyalty_pass", promotedPass).apply();
                    MainApp.getInstance().updateConsumerPass(pass);

                    // Completion needs both count-downs: 2 to 1, then 1 to 0.
                    if (pending.decrementAndGet() == 0 && listener != null) {
                        listener.onCompleted(consumer);
                    }
                }
            }).start();

            if (SearchActivity.getSelectedAccount() != null) {
                // Favorites the selected account alongside the pass creation; success and failure
                // both clear MainApp's favorites.
                PassMarketConsumerAPI.favoriteAccount(SearchActivity.getSelectedAccount().getAccountId(),
                    new PMConnectionListener<Void>() {
                    @Override
                    public void onStarted(PMConnection<Void> connection) {

                    }

                    @Override
                    public void onCompleted(Void aVoid) {
                        onAccountFavorited(aVoid);
                    }

                    @Override
                    public void onCanceled() {
                        if (listener != null) {
                            listener.onCanceled();
                        }
                    }

                    @Override
                    public void onFailed(PMError error) {
                        MainApp.getInstance().setFavorites(null);
                        if (listener != null) {
                            listener.onFailed(error);
                        }
                    }

                    public void onAccountFavorited(Void nothing) {
                        MainApp.getInstance().setFavorites(null);
                        if (pending.decrementAndGet() == 0 && listener != null) {
                            listener.onCompleted(consumer);
                        }
                    }
                }).start();
            } else {
                // Stands in for the favorite request that is not made, so the pass creation alone
                // takes the count from 1 to 0.
                pending.decrementAndGet();
            }
        }
    }
}
