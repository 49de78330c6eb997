package asia.eldeto.appmanager.core;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler that holds back messages while paused: each one storeMessage accepts is kept, and
 * resume hands the kept ones to processMessage in the order they came. Not paused, a message goes
 * straight to processMessage.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> mMessageQueueBuffer = new ArrayList<Message>();

    private boolean mPaused = false;

    public final void resume() {
        mPaused = false;
        while (mMessageQueueBuffer.size() > 0) {
            processMessage(mMessageQueueBuffer.remove(0));
        }
    }

    public final void pause() {
        mPaused = true;
    }

    /**
     * Whether a message that comes while paused is kept for resume; one not kept is dropped.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (mPaused) {
            if (storeMessage(msg)) {
                // A copy, since the looper recycles the message once it is handled.
                mMessageQueueBuffer.add(Message.obtain(msg));
            }
        } else {
            processMessage(msg);
        }
    }
}
