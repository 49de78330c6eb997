/*
 * Binds AppInfo rows into list views. Each row shows the name and ver, the install date (plus the
 * update date in update sort), a formatted size, an optional pk line, a flag for entries that are
 * neither user nor disablable, an icon loaded through the shared cache, and the check state. Text
 * sizes come from dimension resources multiplied by the user's scale. They are applied on bind
 * only when they differ from what the row already has. setSort maps an integer type to one of six
 * comparators, and all of them read the sortUp direction when they compare. Checkbox taps are
 * forwarded to the callback with the row's last bound position.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.BindableAdapter;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoadAppIconCache;

import java.util.List;

public class PackageAdapter extends BindableAdapter<AppInfo> {

    private final PackageManager packageManager;

    private OnPackageAdapterCallBackListener mCallBack;

    /**
     * Read by every comparator at compare time. setSort(type, up) changes it before sorting.
     */
    private boolean sortUp = true;

    private boolean packageFlag = false;

    /**
     * True only after sort type 5. It adds the update date to each row's sublabel.
     */
    private boolean updateFlg = false;

    private LoadAppIconCache mLoadAppIconCache;

    /**
     * Pixel sizes. The constructor replaces these defaults with scaled dimension values.
     */
    private float normalTextSize = 14f;
    private float miniTextSize = 12f;

    public PackageAdapter(Context context, List<AppInfo> appList, boolean packageFlag, float textScale, OnPackageAdapterCallBackListener callBack) {
        super(context, appList);

        packageManager = context.getPackageManager();

        mCallBack = callBack;

        this.packageFlag = packageFlag;

        mLoadAppIconCache = LoadAppIconCache.getInstance();

        // getDimension returns pixels, which are multiplied by the scale. For example, a 14px
        // dimension with scale 1.5 gives 21px. Math.abs keeps the size non-negative if the scale
        // is negative.
        normalTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(context.getResources().getDimension(R.dimen.list_text_size_mini) * textScale);

    }

    public void setBaseTextScale(float textScale) {
        normalTextSize = Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_normal) * textScale);
        miniTextSize = Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_mini) * textScale);
        // notifyDataSetChanged rebinds the rows, and setUpTextSize then applies the new sizes.
        notifyDataSetChanged();
    }

    private void setUpTextSize(ViewHolder vh) {

        if (vh != null) {
            // Both sides are in pixels, and the size is set with COMPLEX_UNIT_PX, so a recycled
            // row already at the right size is left alone.
            if (vh.label.getTextSize() != normalTextSize) {
                vh.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            }

            if (vh.sublabel.getTextSize() != miniTextSize) {
                vh.pkLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
                vh.sublabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);

                if (vh.no_disable != null && vh.no_disable instanceof TextView)
                    ((TextView) vh.no_disable).setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
            }

        }
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        View view = inflater.inflate(R.layout.row, container, false);
        // One holder is created per inflated view and stored as its tag. bindView reads it back
        // instead of looking the views up again.
        final ViewHolder holder = new ViewHolder(view);

        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    // Reports the position from the last bindView, so a recycled row reports its
                    // current item. It stays -1 if the row was never bound.
                    mCallBack.onClickCheckBox(holder.getPosition(), holder.checkBox);
                }
            }
        });
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(AppInfo item, int position, View view) {

        ViewHolder holder = (ViewHolder) view.getTag();

        setUpTextSize(holder);

        holder.setPosition(position);

        holder.label.setText(item.getName(packageManager) + " : " + item.ver);

        String showUpdate;
        if (!updateFlg) {
            showUpdate = "";
        } else {
            // The update date is added only when updateFlg is set, which happens only in sort type
            // 5.
            showUpdate = " : " + getContext().getResources().getString(R.string.list_show_update) + DateUtils.formatDateTime(getContext(), item.update, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        }

        if (packageFlag) {
            holder.pkLabel.setText(item.pk);
            holder.pkLabel.setVisibility(View.VISIBLE);
        } else {
            holder.pkLabel.setVisibility(View.GONE);
        }

        // The "<br />" puts the size on a second line once fromHtml renders the text.
        String mess = DateUtils.formatDateTime(getContext(), item.install, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE) + showUpdate + "<br />" + Converter.convertFileSize(item.size, 100);

        if (holder.no_disable != null) {

            // The flag is hidden when the item is a user entry or is disablable, and shown
            // otherwise. Layouts without that view skip this step.
            if (item.user || item.disablable) {
                holder.no_disable.setVisibility(View.GONE);
            } else {
                holder.no_disable.setVisibility(View.VISIBLE);
            }

        }

        holder.sublabel.setText(VersionSuportUtility.fromHtml(mess));

        // The image view is tagged with item.pk right before the cache load for that same pk.
        holder.ic.setTag(item.pk);
        mLoadAppIconCache.loadBitmap(item.pk, holder.ic, packageManager);

        // The checkbox is set from item.check on every bind, so a recycled row never keeps the
        // previous item's state.
        holder.checkBox.setChecked(item.check);
    }

    public void setPackageShow(boolean packageFlag) {
        this.packageFlag = packageFlag;
        notifyDataSetChanged();
    }

    /**
     * Each comparator reads sortUp and packageManager from the adapter, so one instance serves
     * both directions.
     */
    private final AppInfoComparator installComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return installCompare(lhs, rhs, sortUp, packageManager);
        }
    };

    private final AppInfoComparator sizeComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return sizeCompare(lhs, rhs, sortUp, packageManager);
        }
    };

    private final AppInfoComparator checkComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            return checkCompare(o1, o2, sortUp);
        }
    };

    private final AppInfoComparator nameComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return nameCompare(lhs, rhs, sortUp, packageManager);
        }
    };

    private final AppInfoComparator notDisableComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo o1, AppInfo o2) {
            return notDisableCompare(o1, o2, sortUp, packageManager);
        }
    };

    private final AppInfoComparator updateComparator = new AppInfoComparator() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return updateCompare(lhs, rhs, sortUp, packageManager);
        }
    };

    public void setSort(int type, boolean up) {
        sortUp = up;
        setSort(type);
    }

    /**
     * Type mapping: 0 install, 1 name, 2 size, 3 check, 4 not-disable, 5 update. Any other value
     * leaves both the order and updateFlg unchanged.
     */
    public void setSort(int type) {

        switch (type) {
            case 1:
                sort(nameComparator);
                updateFlg = false;
                break;

            case 0:
                sort(installComparator);
                updateFlg = false;
                break;

            case 2:
                sort(sizeComparator);
                updateFlg = false;
                break;

            case 3:
                sort(checkComparator);
                updateFlg = false;
                break;

            case 4:
                sort(notDisableComparator);
                updateFlg = false;
                break;

            case 5:
                sort(updateComparator);
                updateFlg = true;
                break;

        }

    }

    private static class ViewHolder {

        private TextView label;
        private TextView sublabel;
        private TextView pkLabel;
        private ImageView ic;
        private CheckBox checkBox;
        private View check;

        private View no_disable;

        /**
         * Stays -1 until the first bindView sets it.
         */
        private int position = -1;

        ViewHolder(View view) {

            label = (TextView) view.findViewById(android.R.id.text1);
            pkLabel = (TextView) view.findViewById(R.id.text3);
            sublabel = (TextView) view.findViewById(android.R.id.text2);
            ic = (ImageView) view.findViewById(android.R.id.icon1);
            checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            check = view.findViewById(R.id.check);

            no_disable = view.findViewById(R.id.not_diable_flg);

        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

    }
}
