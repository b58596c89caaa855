package unnamed;

import cn.uc.application.app.WebClient;

/**
 * A background job by action number; the target is what the caller hands on (App, Message, Session,
 * TextEditor, TouchController, or a parameter array). The loops of actions 13, 19 and 24 run for
 * as long as their owners keep them.
 */
public class WorkerThread extends Thread {
    private final int action;
    private final Object target;

    public WorkerThread(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    public void run() {
        // Action numbers that are not listed here do nothing, and the thread ends.
        switch (this.action) {
            case 0:
                RequestTask.reportStats();
                break;
            case 1:
                RequestTask.checkUpdate();
                break;
            case 2:
                RequestTask.reportUsage((Message) this.target);
                break;
            case 5:
                ((Session) this.target).runPaste();
                break;
            case 6:
                ((Session) this.target).runRename();
                break;
            case 7:
                ((Session) this.target).runDelete();
                break;
            case 10: {
                // The SMS form left the number and the text in Drawing; the phone sends it (with no
                // number it asks for one).
                String number = Drawing.formatNumber(Drawing.smsNumber);
                // The text is percent-encoded so that spaces, '&' and '#' cannot break the query
                // of the sms: URL. With no number the URL is "sms:?body=...".
                String body = Drawing.smsText == null ? "" : UrlUtil.encode(Drawing.smsText);
                ((App) this.target).openLinkOrAlert("sms:" + (number == null ? "" : number) + "?body=" + body);
                break;
            }
            case 12: {
                // The save dialog is the current window's page; it names the file.
                App app = (App) this.target;
                app.saveUhtmlPage(app.currentPage().getActiveItem());
                break;
            }
            case 13:
                ((TouchController) this.target).runIdleLoop();
                break;
            case 19:
                Cache.getInstance().runScrollLoop();
                break;
            case 20: {
                // Precondition: the array holds {Session, Message, String}, in that order.
                Object[] params = (Object[]) this.target;
                ((Session) params[0]).listDirectory((Message) params[1], (String) params[2]);
                break;
            }
            case 24:
                ((TextEditor) this.target).cursorLoop();
                break;
            case 26: {
                // Fetches the user data again; the refresh screen goes home once it is under
                // way, or offers a retry when it could not start.
                ParamManager params = App.getInstance().controller;
                params.markDefaultExpired();
                boolean started = params.startFetch(true, true);
                LoadingScreen screen = (LoadingScreen) WebClient.instance.refreshScreen;
                // Choice 0 when the fetch started and 1 when it did not.
                screen.choice = started ? (byte) 0 : (byte) 1;
                screen.setProgress(99);
                break;
            }
            default:
                break;
        }
    }
}
