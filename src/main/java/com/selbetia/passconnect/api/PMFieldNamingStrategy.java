package com.selbetia.passconnect.api;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Names fields the way the PassMarket API spells them: the member prefix goes, so mFooBar is
 * "FooBar" on the wire.
 */
public class PMFieldNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f) {
        String name = f.getName();
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            return name.substring(1);
        }
        return name;
    }
}
