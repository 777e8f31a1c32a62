/*
 * Each method ignores its argument and returns "1" without doing anything else.
 */
package jp.valbemex.brs.partytrackwrapper;

public class PartyTrackWrapper {
    public static String start(String token)
    {
        return "1";
    }

    public static String sendEventID(String eventid)
    {
        return "1";
    }

    public static String openDebugInfo(String dummy)
    {
        return "1";
    }
}
