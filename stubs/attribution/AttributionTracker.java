// Stand-in for the attribution service named by the af_app_id and af_dev_key settings, an ad
// service that can't be had here. It prints each event on one line and keeps it.
package attribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AttributionTracker {
    /** Every event logged, as "name {key=value, ...}", oldest first. */
    public static final List<String> events = new ArrayList<String>();

    private final String appId;
    private boolean sessionActive;

    public AttributionTracker(String appId, String devKey) {
        this.appId = appId;
        System.out.println("attribution started for " + appId);
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public void logEvent(String name, Map<String, Object> values) {
        String line = name + " " + new TreeMap<String, Object>(values);
        synchronized (events) {
            events.add(line);
        }
        System.out.println("attribution " + appId + (sessionActive ? "" : " (no session)") + ": " + line);
    }
}
