/*
 * Reads one story JSON record into typed fields and keeps the JSON itself, so setTeacherReviewed
 * and toString stay in step with it.
 */
package com.beltato.moooplus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Story {
    public JSONObject json;
    public int videoId;
    public String thumbUrl;
    public Date when;
    public int commentCount;
    public int projectId;
    public ArrayList<String> members;
    public String projectType;
    public boolean teacherReviewed;

    public Story(JSONObject json) {
        this.json = json;
        // when is read as UTC in the form yyyy-MM-dd HH:mm:ss; a missing or malformed value falls
        // back to the current time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        videoId = json.optInt("video");
        thumbUrl = json.optString("thumb");

        try {
            when = dateFormat.parse(json.optString("when"));
        } catch (Exception ignored) {
            when = new Date();
        }

        commentCount = json.optInt("comment_count");
        JSONObject project = json.optJSONObject("project");
        // The record must contain a project object with a members array, since both are
        // dereferenced without checks.
        projectId = project.optInt("id");

        ArrayList<String> members = new ArrayList<String>();
        JSONArray memberJSON = project.optJSONArray("members");
        // Duplicate member names are dropped, keeping the order of first appearance.
        for (int i = 0; i < memberJSON.length(); i++) {
            String m = memberJSON.optString(i);
            if (!members.contains(m)) {
                members.add(m);
            }
        }

        // With no members, owner_name, or an empty string if it is absent, becomes the only
        // member.
        if (members.size() == 0) {
            members.add(project.optString("owner_name", ""));
        }
        this.members = members;

        String name = project.optString("name");
        // " - Speak" is checked first, then " - Tell", and anything else is Act. For example,
        // "Farm - Tell" gives Tell.
        this.projectType = name.contains(" - Speak") ? "Speak" : (name.contains(" - Tell") ? "Tell" : "Act");
        this.teacherReviewed = json.optBoolean("teacher_reviewed", false);
    }

    public void setTeacherReviewed(boolean reviewed) {
        teacherReviewed = reviewed;
        try {
            // The JSON is updated as well, so toString reflects the change.
            json.put("teacher_reviewed", reviewed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return json == null ? "" : json.toString();
    }
}
