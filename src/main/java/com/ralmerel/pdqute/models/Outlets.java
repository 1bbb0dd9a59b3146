/*
 * Parses a reply that lists outlets. When the status is true, each object in outlet_data.outlets
 * becomes an Outlet, whose own constructor parses it. The results are kept in mOutlets and
 * returned by getOutlets.
 */
package com.ralmerel.pdqute.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Outlets extends Reply {
    public String mis_username;
    /**
     * Has no initializer: Parse fills it inside the Reply constructor, before this class's field
     * initializers run, and an initializer would then replace the filled list.
     */
    public List<Outlet> mOutlets;

    public Outlets(JSONObject json) throws Exception {
        super(json);
    }

    @Override
    public void Parse() throws Exception {
        super.Parse();
        JSONArray arr;
        // The list is created on the first Parse and cleared on later ones, so a false status
        // gives an empty list rather than null.
        if (mOutlets == null)
            mOutlets = new ArrayList<>();
        mOutlets.clear();
        if (getStatus()) {
            JSONObject json = getJson();
            if (json != null) {
                if (json.has("outlet_data")) {
                    JSONObject outlet_data = json.getJSONObject("outlet_data");
                    if (outlet_data.has("outlets")) {
                        arr = outlet_data.getJSONArray("outlets");
                        for (int i = 0; i < arr.length(); i++) {
                            // contains an object
                            JSONObject item = arr.getJSONObject(i);
                            Outlet outlet = new Outlet(item);
                            mOutlets.add(outlet);
                        }

                    }
                }
            }

        }
    }

    // properties

    public List<Outlet> getOutlets() {
        return mOutlets;
    }

}
