/*
 * Parses a videos reply. After the base Reply parse, it rebuilds mVideos from the top-level videos
 * array, one Video per element, but only when getStatus reports success; otherwise the list is
 * left empty.
 */
package com.ralmerel.pdqute.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Videos extends Reply {

	public List<Video> mVideos;

	public Videos(JSONObject originalJsonData) throws Exception {
		super(originalJsonData);
	}

	@Override
	public void Parse() throws Exception {
		super.Parse();

		if (mVideos == null) {
			mVideos = new ArrayList<>();
		}
		// Clearing first keeps a repeated Parse from adding to the results of an earlier one.
		mVideos.clear();

		if (getStatus()) {
			JSONObject data = getJson();
			if (data != null) {
				if (data.has("videos")) {
					JSONArray videos = data.getJSONArray("videos");
					for (int i = 0; i < videos.length(); i++) {
						JSONObject item = videos.getJSONObject(i);
						Video video = new Video(item);
						mVideos.add(video);
					}
				}
			}
		}


	}

	public List<Video> getVideos() {
		return mVideos;
	}
}
