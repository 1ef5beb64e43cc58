/*
 * Gives apps a single process-wide registry of API managers. A static initializer loads each known
 * manager class by reflection and files it under the key string that each matching API class
 * exposes in its public API field, so one manager can serve several keys. The lone static Builder
 * must receive a Context, then the names the app will use, then build. build creates the shared
 * ApiClient and starts ServiceManager's connection polling. getApi returns only managers whose
 * names were added to the builder.
 */
package com.gs.common.client;

import android.content.Context;
import android.util.Log;

import com.gs.common.core.ApiException;
import com.gs.common.core.ServiceManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ApiClient {

    private static final String TAG = "ApiClient";
    private static final boolean DEBUG = true;


    /**
     * Null until Builder.build runs; getInstance returns it as is.
     */
    private static ApiClient instance = null;

    /**
     * Only one Builder exists per process and it can build once, so a second build or a later
     * addApi throws ApiException.
     */
    public static Builder builder = new Builder();
    /**
     * Filled once by the static initializer, and only with managers that loaded; keys for one
     * manager share the same instance, e.g. the three account keys all reach one AccountManager
     * object.
     */
    private static Map<String, IApi> apis = new HashMap<String, IApi>();

    /**
     * The builder's own set, assigned rather than copied in build, listing the names getApi
     * accepts.
     */
    private Set<String> apiNames;

    static {
        // When a manager class is not on the classpath, createApi returns null and none of its
        // keys are registered.
        IApi accountM = createApi("com.gs.account.manager.AccountManager");
        if (accountM != null) {
            apis.put(getApiKey("com.gs.account.api.BaseAccountApi"), accountM);
            apis.put(getApiKey("com.gs.account.api.SipAccountApi"), accountM);
            apis.put(getApiKey("com.gs.account.api.GsAccountApi"), accountM);
        }

        IApi callM = createApi("com.gs.phone.manager.CallManager");
        if (callM != null) {
            apis.put(getApiKey("com.gs.phone.api.call.BaseCallApi"), callM);
            apis.put(getApiKey("com.gs.phone.api.call.GsCallApi"), callM);
            apis.put(getApiKey("com.gs.phone.api.call.IPVTCallApi"), callM);
        }

        IApi lineM = createApi("com.gs.phone.manager.LineManager");
        if (lineM != null) {
            apis.put(getApiKey("com.gs.phone.api.line.BaseLineApi"), lineM);
            apis.put(getApiKey("com.gs.phone.api.line.GsLineApi"), lineM);
            apis.put(getApiKey("com.gs.phone.api.line.IPVTLineApi"), lineM);
        }

        IApi callSetting = createApi("com.gs.phone.manager.CallSettingManager");
        if (callSetting != null) {
            apis.put(getApiKey("com.gs.phone.api.setting.CallSettingApi"), callSetting);
        }

        IApi audiotRouteM = createApi("com.gs.phone.manager.AudioRouteManager");
        if (audiotRouteM != null) {
            apis.put(getApiKey("com.gs.phone.api.audio.AudioRouteApi"), audiotRouteM);
        }

        IApi dbusManager = createApi("com.gs.dbus.manager.DbusManager");
        if (dbusManager != null) {
            apis.put(getApiKey("com.gs.dbus.api.DbusApi"), dbusManager);
        }

        IApi contactsApi = createApi("com.gs.contacts.manager.ContactsManager");
        if (contactsApi != null) {
            apis.put(getApiKey("com.gs.contacts.api.BaseContactsApi"), contactsApi);
        }
        IApi callToneApi = createApi("com.gs.phone.manager.CallToneManager");
        if (callToneApi != null) {
            apis.put(getApiKey("com.gs.phone.api.audio.CallToneApi"), callToneApi);
        }
        IApi callLogApi = createApi("com.gs.calllog.manager.CallLogManager");
        if (callLogApi != null) {
            apis.put(getApiKey("com.gs.calllog.api.CallLogApi"), callLogApi);
        }
        IApi smsApi = createApi("com.gs.sms.SmsManager");
        if (smsApi != null) {
            apis.put(getApiKey("com.gs.sms.api.SmsManagerApi"), smsApi);
        }

        IApi settingsPhoneApi = createApi("com.gs.settings.manager.SettingPhoneManager");
        if (settingsPhoneApi != null) {
            apis.put(getApiKey("com.gs.settings.api.phone.SettingPhoneApi"), settingsPhoneApi);
        }

        IApi hdmiApi = createApi("com.gs.hdmi.manager.HdmiManager");
        if (hdmiApi != null) {
            apis.put(getApiKey("com.gs.hdmi.api.BaseHdmiApi"), hdmiApi);
        }

        IApi cameraApi = createApi("com.gs.camera.manager.CameraManager");
        if (cameraApi != null) {
            apis.put(getApiKey("com.gs.camera.api.CameraApi"), cameraApi);
        }

        IApi guestLoginApi = createApi("com.gs.api.guest.manager.GuestManager");
        if (guestLoginApi != null) {
            apis.put(getApiKey("com.gs.api.guest.api.BaseGuestApi"), guestLoginApi);
        }

        IApi ldapContectsApi = createApi("com.gs.ldap.manager.LDAPServiceManager");
        if (ldapContectsApi != null) {
            apis.put(getApiKey("com.gs.ldap.api.LDAPContactsApi"), ldapContectsApi);
        }

        IApi broadSoftApi = createApi("com.gs.broadsoft.manager.BroadSoftManager");
        if (broadSoftApi != null) {
            apis.put(getApiKey("com.gs.broadsoft.api.BroadSoftApi"), broadSoftApi);
        }

    }

    private ApiClient() {
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Reads the public field API from a fresh instance made with the class's no-argument
     * constructor and returns its string form; getField also finds the field when it is inherited.
     * Any of the four caught failures is logged and yields null.
     */
    private static String getApiKey(String className) {
        try {
            Class<?> clz = Class.forName(className);
            Field field = clz.getField("API");
            if (field != null) {
                return field.get(clz.newInstance()).toString();
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (InstantiationException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getApiKey from " + className + ",error=" + e.toString());
        }

        return null;
    }

    /**
     * Instantiates the named class through its no-argument constructor; a missing, abstract or
     * inaccessible class is logged and gives null.
     */
    private static IApi createApi(String className) {
        try {
            Class<?> clz = Class.forName(className);
            return (IApi) clz.newInstance();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        } catch (InstantiationException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getApiIApi from " + className + ",error=" + e.toString());
        }

        return null;
    }

    /**
     * If you wants to use some API, you should add this API when you initializing the ApiClient.
     *
     * @param api to get
     * @return the Api corresponding to the specified interface
     * @throws ApiException If you has not been add this api when initializing the ApiClient.
     * @see ApiClient.Builder#addApi(String)
     */
    public IApi getApi(final String api) {
        // The name must have been passed to addApi; a name that was added but whose manager failed
        // to load passes this check and gets null from the map.
        if (!this.containsApi(api)) {
            throw new ApiException("Must first call addApi(" + api + ") when initializing");
        }

        return this.apis.get(api);
    }

    /**
     * After this, apiNames is null, so getApi throws NullPointerException from containsApi.
     */
    public void destroy() {
        Log.d(TAG, "destory");

        apiNames = null;
    }

    private boolean containsApi(String api) {
        return apiNames.contains(api);
    }

    private static boolean hasPermission(String api) {
        // Every API is currently permitted.
        return true;
    }

    public static class Builder {

        private boolean built = false;
        private Context context;
        private Set<String> apis = new HashSet<String>();
        private ApiClient client;

        private Builder() {
        }

        /**
         * Set the context; it must be set before any API is added.
         */
        public Builder setContext(final Context context) {
            this.context = context;
            return this;
        }

        /**
         * Add a set of API to this client. When use this client, you just to use these API you have been add.
         */
        public Builder addApi(final String api) {
            // Names are fixed once build has run.
            if (this.built) {
                throw new ApiException("ApiClient.Builder has been initialized.");
            }

            if (this.context == null) {
                throw new ApiException("Must call setContext before addApi");
            }

            // hasPermission returns true, so each name is added; adding a name twice has no effect
            // in the HashSet.
            if (hasPermission(api)) {
                this.apis.add(api);
            } else {
                Log.e(TAG, "addApi " + api + ": no permission for " + context.getPackageName());
            }

            return this;
        }

        public ApiClient build() {
            Log.d(TAG, "build");

            if (this.built) {
                throw new ApiException("ApiClient.Builder has been initialized.");
            }
            this.built = true;

            // Links the new client to this builder's name set, then posts the first connection
            // check to ServiceManager's handler thread.
            if (ApiClient.instance == null) {
                client = new ApiClient();
                ApiClient.instance = client;
                client.apiNames = this.apis;

                ServiceManager.get().init();
            }

            return ApiClient.instance;
        }

        /**
         * Clears the name set of the client this builder made, with the same effect on getApi as
         * ApiClient.destroy.
         */
        public void destroy() {
            Log.d(TAG, "builder destory");

            if (client != null) {
                client.apiNames = null;
            }
        }
    }

    /**
     * Empty hooks; subclasses override only the connection events they need.
     */
    public static class ApiCallBack {

        public void onServiceConnect() {
        }

        public void onServiceDisconnect() {
        }
    }

}
