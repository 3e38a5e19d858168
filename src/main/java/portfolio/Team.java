package portfolio;

import android.graphics.Bitmap;
import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Team {
	public String name;
	public ArrayList<Member> members;
	public int id;
	private String country;
	private String school;
	private File file;

	private Team() { }

	/**
	 * The table is seeded with the session's current user, so a JSON entry with that username
	 * reuses that same Member object. A repeated username adds the same object to the list again.
	 */
	public Team(JSONObject info) {
		Hashtable<String, Member> membersTable = new Hashtable<String, Member>();
		if (Session.getInstance().currentUser != null)
			membersTable.put(Session.getInstance().currentUser.username, Session.getInstance().currentUser);

		name = info.optString("name");
		country = info.optString("country");
		school = info.optString("school");
		id = info.optInt("id");
		ArrayList<Member> arr = new ArrayList<Member>();

		JSONArray jsonMembers = info.optJSONArray("members");
		// Without a "members" array the constructor returns here and members stays null.
		if (jsonMembers == null) return;

		for (int i=0; i<jsonMembers.length(); i++) {
			JSONObject jsonMember = jsonMembers.optJSONObject(i);
			if (jsonMember == null) continue;
			// optString returns "" when the key is absent, so every entry without a username
			// shares the "" key and maps to one Member.
			String username = jsonMember.optString("username");
			Member member = membersTable.get(username);
			if (member == null) {
				member = new Member();
				member.username = username;
				member.fullName = jsonMember.optString("full_name");
				member.photo = jsonMember.optString("photo");
				membersTable.put(username, member);
			}
			arr.add(member);
		}
		members = arr;
	}

	/**
	 * Builds the device-only team: id -1, the current user first if there is one, then the members
	 * stored in memberFile.
	 */
	public static Team createLocal(File memberFile) {
		Team team = new Team();
		team.name = "local device";
		team.country = null;
		team.school = null;
		team.id = -1;
		team.members = new ArrayList<Member>();

		if (Session.getInstance().currentUser != null) {
			team.members.add(Session.getInstance().currentUser);
		}

		team.file = memberFile;
		team.load();
		return team;
	}

	/**
	 * Writes only members whose username is null, that is the locally added ones, so the current
	 * user is never written to the file. An empty list still writes an empty array.
	 */
	private void save() {
		JSONArray arr = new JSONArray();
		try {
			for (Member member : members) {
				if (member.username != null) continue;
				JSONObject info = new JSONObject();
				info.putOpt("full_name", member.fullName);
				info.putOpt("photo", member.photo);
				arr.put(info);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("ASS", "Save " + arr.toString());
		AppUtils.writeTextFile(arr.toString(), file);
	}

	/**
	 * A null read leaves the list unchanged. A parse error is logged, and members parsed before it
	 * are kept. Loaded members have no username, so the next save writes them again.
	 */
	private void load() {
		String content = AppUtils.readTextFile(file);
		if (content == null) return;
		Log.d("ASS", "Load " + content);

		try {
			JSONArray arr = new JSONArray(content);

			for (int i=0; i<arr.length(); i++) {
				JSONObject info = arr.optJSONObject(i);
				if (info == null) continue;
				Member member = new Member();
				member.fullName = info.optString("full_name");
				member.photo = info.optString("photo");
				members.add(member);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The photo name is the current time in milliseconds plus ".png", and the thumbnail is written
	 * under that name in "Thumbs/".
	 */
	public Member addThumb(Bitmap thumb, String name) {
		Member member = new Member();
		member.fullName = name;
		member.photo = System.currentTimeMillis() + ".png";
		String thumbPath = "Thumbs/" + PathUtils.getFileName(member.photo);
		File thumbFile = new File(AppUtils.getStoragePath(thumbPath));
		if (thumbFile.exists()) thumbFile.delete();

		try {
			FileOutputStream fos = new FileOutputStream(thumbFile);
			// Use the compress method on the BitMap object to write image to the OutputStream
			thumb.compress(Bitmap.CompressFormat.PNG, 90, fos);
			// A failed write is only logged; the member is still added and saved.
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		members.add(member);
		save();
		return member;
	}

	/**
	 * Deletes the cached thumbnail first, then rewrites the file without this member.
	 */
	public void removeMember(Member member) {
		String thumbPath = "Thumbs/" + PathUtils.getFileName(member.photo);
		File thumbFile = new File(AppUtils.getStoragePath(thumbPath));
		if (thumbFile.exists()) thumbFile.delete();

		members.remove(member);
		save();
	}
}
