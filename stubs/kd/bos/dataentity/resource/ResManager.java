// Stand-in for the platform's ResManager: no language packs here, so the text passed in is the text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
