/*
 * Delegates to the application's phoneDataControl; execute only starts the request, and the
 * messages arrive later through that control.
 */
package tasks;

import solredor.MobileVoip.application.MobileVoipApplication;

/**
 * Fetches the user's push messages for the inbox.
 */
public class PushMessagesTask {

    private final MobileVoipApplication application;

    public PushMessagesTask(MobileVoipApplication application) {
        this.application = application;
    }

    /** Asks for the messages; the inbox lists them once they are loaded. */
    public void execute() {
        application.phoneDataControl.requestPushMessages();
    }
}
