/*
 * One video entry, either built directly from name, video and thumbnail strings or parsed from
 * JSON after the base Reply fields. In the JSON case, each key is copied only when present.
 */
package com.ralmerel.pdqute.models;

import org.json.JSONObject;

public class Video extends Reply {

	public int video_id;
	public String video;
	public String name;
	public String thumbnail;

	public Video(String name, String video, String thumbnail) {
		this.name = name;
		this.thumbnail = thumbnail;
		this.video = video;
	}

	public Video(JSONObject originalJsonData) throws Exception {
		super(originalJsonData);
	}

	@Override
	public void Parse() throws Exception {
		super.Parse();

		JSONObject data = getJson();
		if (data != null) {

			if (data.has("video_id")) {
				// getInt throws if video_id is present but not convertible to an int, leaving the
				// later fields unset.
				video_id = data.getInt("video_id");
			}

			if (data.has("video")) {
				video = data.getString("video");
			}

			if (data.has("name")) {
				name = data.getString("name");
			}

			if (data.has("thumbnail")) {
				thumbnail = data.getString("thumbnail");
			}
		}
	}
}
