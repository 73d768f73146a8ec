/*
 * Makes merged app notifications load as TaggableShortMessage items.
 */
package bme.database.contentobjects;

public class TaggableShortMessages extends ShortMessages {

    @Override
    protected ShortMessage getAppNotificationInstance(){
        return new TaggableShortMessage();
    }

}
