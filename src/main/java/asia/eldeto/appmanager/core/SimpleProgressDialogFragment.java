/*
 * The nested Builder collects resource ids, the cancelable flag and a tag, then creates the
 * fragment and shows it at once. onCreate and onCreateDialog read those settings back from the
 * arguments, and a setting left at 0 leaves that part out of the dialog.
 */
package asia.eldeto.appmanager.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A dialog with an indeterminate progress and a message. Its settings live in the arguments, so a
 * recreated dialog looks the same; its negative button tells the activity's Callback.
 */
public class SimpleProgressDialogFragment extends DialogFragment {

    public interface Callback {
        /**
         * In the shown code this is always called with requestCode 0 and null params.
         */
        void onSimpleProgressCancelled(int requestCode, Bundle params);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_NEGATIVE = "negative";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so it is in place before the dialog is built and again after
        // recreation; it defaults to true when Builder.cancelable was never called.
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Indeterminate spinner; the max of 0 is not used.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .progress(true, 0);
        // getInt gives 0 for a missing key, so a title appears only when Builder.title was called
        // with a nonzero id.
        if (args.getInt(ARG_TITLE) != 0) {
            builder.title(args.getInt(ARG_TITLE));
        }
        if (args.getInt(ARG_MESSAGE) != 0) {
            builder.content(args.getInt(ARG_MESSAGE));
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            builder.negativeText(args.getInt(ARG_NEGATIVE))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // An activity that does not implement Callback gets no report of the
                            // press.
                            if (getActivity() instanceof Callback) {
                                ((Callback) getActivity()).onSimpleProgressCancelled(0, null);
                            }
                        }
                    });
        }
        return builder.build();
    }

    public static class Builder {

        private final FragmentActivity mActivity;
        private final Bundle mArgs = new Bundle();
        /**
         * Stays null unless tag is called, and is then passed as the fragment's tag.
         */
        private String mTag;

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        public Builder title(int resId) {
            mArgs.putInt(ARG_TITLE, resId);
            return this;
        }

        public Builder message(int resId) {
            mArgs.putInt(ARG_MESSAGE, resId);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            mArgs.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        public Builder negative(int resId) {
            mArgs.putInt(ARG_NEGATIVE, resId);
            return this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public SimpleProgressDialogFragment show() {
            SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
            // Arguments must be set before the fragment is added; onCreate reads them with no null
            // check.
            fragment.setArguments(mArgs);
            // showNow commits right away, so the returned fragment is already added when show
            // returns.
            fragment.showNow(mActivity.getSupportFragmentManager(), mTag);
            return fragment;
        }
    }
}
