/*
 * Holds up to eight optional fixtures and a default light state, filled from JSON by field name,
 * and hands the fixtures out as a list or by number.
 */
package com.teltabex.sdk.lib.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConfigColorSettings {

    ConfigFixture fixture_1 = null;
    ConfigFixture fixture_2 = null;
    ConfigFixture fixture_3 = null;

    ConfigFixture fixture_4 = null;
    ConfigFixture fixture_5 = null;
    ConfigFixture fixture_6 = null;
    ConfigFixture fixture_7 = null;
    ConfigFixture fixture_8 = null;

    /**
     * default is a Java keyword, so the JSON key is bound to this field through Gson's
     * SerializedName.
     */
    @SerializedName("default")
    ConfigLightState defaultX;



    /**
     * Fixtures are added in order 1 to 8 with absent ones skipped, so once one is missing, list
     * positions no longer match fixture numbers.
     */
    public List<ConfigFixture> getFixtures() {
        List<ConfigFixture> list = new ArrayList<ConfigFixture>();
        if (fixture_1 != null) list.add(fixture_1);
        if (fixture_2 != null) list.add(fixture_2);
        if (fixture_3 != null) list.add(fixture_3);
        if(fixture_4 != null) list.add(fixture_4);
        if(fixture_5 != null) list.add(fixture_5);
        if(fixture_6 != null) list.add(fixture_6);
        if(fixture_7 != null) list.add(fixture_7);
        if(fixture_8 != null) list.add(fixture_8);
        return list;
    }

    /**
     * Numbers 1 to 8 map to the fixture fields; an absent fixture or any other number gives null.
     */
    public ConfigFixture getFixtureByType(int type) {
        switch(type) {
            case 1:	if(fixture_1 != null) {
                // Fixture 1 is renamed on every lookup, which overwrites any name it held before.
                fixture_1.setLightName("Tablelight");
                return fixture_1;
            }break;
            case 2:	if(fixture_2 != null) return fixture_2;
                break;
            case 3:	if(fixture_3 != null) return fixture_3;
                break;
            case 4:	if(fixture_4 != null) return fixture_4;
                break;
            case 5:	if(fixture_5 != null) return fixture_5;
                break;
            case 6:	if(fixture_6 != null) return fixture_6;
                break;
            case 7:	if(fixture_7 != null) return fixture_7;
                break;
            case 8:	if(fixture_8 != null) return fixture_8;
                break;

        }

        return null;
    }



}
