/*
 * Loads a project from Project.xml in its folder. It reads the name, note and optional remote
 * details, then builds one Segment per segment entry, choosing the subclass from its type text.
 * Each segment gets its name, subtitle, title, user name, folder and audio path before setHost and
 * load run, and segments are added in file order. A final pass gives each webcam segment a
 * recording path named after its position.
 */
package norvibex;

import android.util.Log;

import com.beltato.moooplus.AppUtils;
import com.beltato.moooplus.PathUtils;
import com.beltato.moooplus.Session;
import com.beltato.moooplus.XmlDictionary;

import java.util.ArrayList;
import java.util.Hashtable;

public class Project
{
    public String folder;
    public String name;
    public String owner;
    public ArrayList<Segment> segments;
    public int remoteId;
    public app.project.Project remote;

    private String note;
    private String remoteFolder;

    public void load()
    {
        name = null;

        Hashtable dictionary = XmlDictionary.readDictionary(folder + "/Project.xml");
        Hashtable project = (Hashtable) XmlDictionary.getPath(dictionary, "project");
        name = (String) XmlDictionary.getPath(project, "name", "text");
        owner = null;
        note = (String) XmlDictionary.getPath(project, "note", "text");

        // Remote id, folder and owner are read only when a remote element exists; otherwise
        // remoteId and remoteFolder keep their earlier values.
        if (project.containsKey("remote")) {
            remoteId = Integer.parseInt((String) XmlDictionary.getPath(project, "remote", "id"));
            remoteFolder = (String) XmlDictionary.getPath(project, "remote", "folder", "text");
            owner = (String) XmlDictionary.getPath(project, "remote", "owner", "text");
        }

        segments = new ArrayList<Segment>();

        // With no segments element the list stays empty.
        ArrayList<Hashtable> segmentsEnum = (ArrayList<Hashtable>) XmlDictionary.getPath(project, "segments", "segment");

        if (segmentsEnum != null) {
            for (Hashtable segmentTable : segmentsEnum) {
                String type = (String) XmlDictionary.getPath(segmentTable, "type", "text");

                Segment segment;

                // Types that match none of the four names fall back to a plain Segment.
                if (type.equals("trailer"))
                    segment = new TrailerLayer();
                else if (type.equals("webcam"))
                    segment = new WebcamLayer();
                else if (type.equals("text"))
                    segment = new TextInsertSegment();
                else if (type.equals("credit"))
                    segment = new CreditSegment();
                else
                    segment = new Segment();

                segment.name = (String) XmlDictionary.getPath(segmentTable, "name", "text");

                segment.subtitle = (String) XmlDictionary.getPath(segmentTable, "note", "text");
                if(segment.subtitle == null)
                    segment.subtitle = "";

                // The actor sets title and user name, but a set remote owner then overrides both.
                if (segmentTable.containsKey("actor")) {
                    segment.title = (String) XmlDictionary.getPath(segmentTable, "actor", "text");
                    segment.userName = Session.getInstance().displayNameOf(segment.title);
                }

                if (remote.owner != null) {
                    segment.title = remote.owner;
                    segment.userName = Session.getInstance().displayNameOf(remote.owner);
                }

                // With no known display name (or no actor and no owner) the segment shows GUEST.
                if (segment.userName == null)
                    segment.userName = "GUEST";

                segment.folder = (String) XmlDictionary.getPath(segmentTable, "folder", "text");
                segment.rootDir = folder;

                if (segmentTable.containsKey("audio")) {
                    // resolvePath runs only after folder and rootDir are assigned.
                    segment.segmentAudioPath = segment.resolvePath((String) XmlDictionary.getPath(segmentTable, "audio", "text"));
                }

                Log.d("Project", "Load segment " + segment.name);
                // The host is set before load, so load runs with the project already attached.
                segment.setHost(this);
                segment.load();
                segments.add(segment);
            }
        }

        // The index counts all segments, not only webcam ones: a webcam segment in third place
        // gets 2.mp4 under the remote recordings directory.
        for(int i=0; i<segments.size(); i++)
        {
            if(segments.get(i) instanceof WebcamLayer)
            {
                String relativePath = String.valueOf(i) + ".mp4";
                String absolutePath = AppUtils.getStoragePath(PathUtils.resolvePath(remote.getRecordingsDir(), relativePath));
                ((WebcamLayer)segments.get(i)).setWebcamPath(absolutePath);
            }
        }

        Log.d("Project", "Load done!");
    }
}
