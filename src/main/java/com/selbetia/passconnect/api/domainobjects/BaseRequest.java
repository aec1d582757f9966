/*
 * Lets each request subclass turn itself into JSON: toJson builds a Gson with the project's type
 * adapter factory and field naming strategy and serializes the runtime object, so the subclass's
 * fields are included.
 */
package com.selbetia.passconnect.api.domainobjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;
import com.selbetia.passconnect.api.PMTypeAdapterFactory;

abstract class BaseRequest
{



    // Public Methods ***************************************************************************
    //
    public String toJson()
    {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new PMTypeAdapterFactory())
                .setFieldNamingStrategy(new PMFieldNamingStrategy())
                .create();

        return gson.toJson(this);
    }


}
