/*
 * Feeds a list of Apk entries into list rows. newView builds each row once and keeps its views in
 * a ViewHolder, and bindView fills that holder for the item at a position: name and version, date
 * and size, an optional package line, a storage label on Lollipop and later, and an icon loaded
 * through the shared LoadAppIconCache. Text sizes, the package-line flag and the sort direction
 * are adapter state, and changing the first two rebinds every row through notifyDataSetChanged.
 * Sorting picks one of five comparators that all read sortUp when they compare, and checkbox taps
 * go to the callback with the row's bound position.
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
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.storage.SAFInfo;
import com.eldeto.core.frame.view.BindableAdapter;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoadAppIconCache;

import java.util.List;

public class ApkAdapter extends BindableAdapter<Apk> {
    private final PackageManager packageManager;
    /**
     * Direction shared by all comparators and read at compare time, so setSort(flag) on its own
     * sorts again in the last direction chosen.
     */
    private boolean sortUp=true;
    /**
     * When true, bindView adds the package name as the first sublabel line.
     */
    private boolean packageFlag=false;
    private LoadAppIconCache mLoadAppIconCache;
    private OnPackageAdapterCallBackListener mCallBack;

    /**
     * Sizes are in pixels, and the constructor replaces these defaults before any row is bound.
     */
    private float normalTextSize = 14f;
    private float miniTextSize = 12f;

    public ApkAdapter(Context context, List<Apk> apkList, boolean packageFlag, float textScale, OnPackageAdapterCallBackListener callBack) {
        super(context, apkList);
        packageManager = context.getPackageManager();
        mCallBack = callBack;
        mLoadAppIconCache = LoadAppIconCache.getInstance();
        this.packageFlag=packageFlag;
        // getDimension returns pixels, which are scaled here by textScale; for example, a 14px
        // dimension at scale 1.5 gives 21px. Math.abs keeps the size positive even if textScale is
        // negative.
        normalTextSize =Math.abs(context.getResources().getDimension(R.dimen.list_text_size_normal)*textScale);
        miniTextSize =Math.abs(context.getResources().getDimension(R.dimen.list_text_size_mini)*textScale);
    }

    /**
     * Recomputes both sizes the same way as the constructor, then rebinds so that setUpTextSize
     * applies them to rows already on screen.
     */
    public void setBaseTextScale(final float textScale) {
        normalTextSize =Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_normal)*textScale);
        miniTextSize =Math.abs(getContext().getResources().getDimension(R.dimen.list_text_size_mini)*textScale);

        notifyDataSetChanged();
    }

    private void setUpTextSize(final ViewHolder  holder){
        if(holder != null) {
            // The size is set only when it differs, so a recycled row that already has the right
            // size is left alone.
            if(holder.label.getTextSize()!= normalTextSize) {
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
            }
            if(holder.sublabel.getTextSize()!= miniTextSize) {
                holder.sublabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, miniTextSize);
            }
        }
    }

    /**
     * パスTreeUriの再設定をする
     */
    public void resetTreePath(String tree){
        // Each non-null item takes the new tree, then the list is redrawn so that bindView reads
        // the items again.
        int max = getCount();
        for(int i=0;i<max;i++){
            final Apk out=getItem(i);
            if(out!=null){
                out.resetTree(tree);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        final View view = inflater.inflate(R.layout.row, container, false);

        ViewHolder holder = new ViewHolder(view);
        // The listener reads the holder's position at tap time rather than the position passed
        // here, because the row may later be rebound to a different item.
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallBack!=null){
                    mCallBack.onClickCheckBox(holder.getPosition(),holder.checkBox);
            }
            }
        });
        // The holder is stored as the tag so bindView can fetch it without looking up the views
        // again.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final Apk item, final int position, final View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        setUpTextSize(holder);
        holder.setPosition(position);
        final ImageView image = holder.ic;
        // A null name marks an entry that is shown as failed, with its path in place of date and
        // size.
        if(item.name !=null) {
            holder.label.setText(item.name + " : " +item.ver);
            // With packageFlag the sublabel has three lines: package name, date (year and numeric
            // date), and size; otherwise it has only the last two.
            if(packageFlag) {
                holder.sublabel.setText(item.pk + "\n" + DateUtils.formatDateTime(getContext(), item.update,
                                DateUtils.FORMAT_SHOW_YEAR |
                                DateUtils.FORMAT_NUMERIC_DATE |
                                DateUtils.FORMAT_SHOW_DATE)
                                +"\n"+Converter.convertFileSize(item.size, 100));
            }else{
                holder.sublabel.setText(DateUtils.formatDateTime(getContext(), item.update,
                                DateUtils.FORMAT_SHOW_YEAR |
                                        DateUtils.FORMAT_NUMERIC_DATE |
                                        DateUtils.FORMAT_SHOW_DATE)
                                +"\n"+Converter.convertFileSize(item.size, 100));
            }

            // removal時のみ
            if(SAFInfo.isLOLLIPOP()){ holder.setSD(item.removal,item.isRemovalTree(getContext())); }

        }else{
            holder.ic.setImageResource(R.drawable.ic_android_not_find_48dp);
            holder.label.setText(getContext().getString(R.string.notice_failed_file));
            holder.sublabel.setText("path : "+item.sourceDir);
            // Hides any storage label that a recycled row may still be showing from an earlier
            // item.
            holder.setSD(false,false);
        }

        // The view is tagged with the path of the item now bound before the icon load starts.
        image.setTag(item.sourceDir);
        mLoadAppIconCache.loadApkBitmap(item.sourceDir,image,packageManager);

        // Checkbox state comes from the item on every bind, so a recycled row does not keep the
        // previous item's tick.
        holder.checkBox.setChecked(item.check);
    }

    /**
     * Stores the direction first so the comparator chosen by setSort(flag) reads the new value.
     */
    public void setSort(int flag,boolean up){
        sortUp=up;
        setSort(flag);
    }

    public void setPackageShow(boolean packageFlag){
        this.packageFlag=packageFlag;
        notifyDataSetChanged();
    }

    public void setSort(int flag){
        // Flag 4 and any unlisted value leave the order unchanged; flag 5 sorts by removal only on
        // Lollipop and later and otherwise does nothing.
        switch(flag){
            case 0:sort(createComparator);break;
            case 1:sort(nameComparator);break;
            case 2:sort(sizeComparator);break;
            case 3:sort(checkComparator);break;
            case 5:
                if(SAFInfo.isLOLLIPOP()) sort(removalComparator);
                break;
        }
    }

    /**
     * Each comparator is created once and passes sortUp to its compare helper as it stands at
     * compare time.
     */
    private final ApkComparator createComparator= new ApkComparator() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            return createCompare(lhs,rhs,sortUp);
        }
    };

    private final ApkComparator nameComparator= new ApkComparator() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            return nameCompare(lhs,rhs,sortUp);
        }
    };

    private final ApkComparator sizeComparator= new ApkComparator() {
        @Override
        public int compare(Apk lhs, Apk rhs) {
            return sizeCompare(lhs,rhs,sortUp);
        }
    };

    private final ApkComparator checkComparator = new ApkComparator() {
        @Override
        public int compare(Apk o1, Apk o2) {
            return checkCompare(o1,o2,sortUp);
        }
    };

    private final ApkComparator removalComparator = new ApkComparator() {
        @Override
        public int compare(Apk o1, Apk o2) {
            return removalComparator(o1,o2,sortUp,getContext());
        }
    };

    private static class ViewHolder {
        private TextView label;
        private TextView sublabel;
        private TextView sd_label;
        private ImageView ic;
        private CheckBox checkBox;
        private View check;
        /**
         * Stays -1 until bindView first sets it.
         */
        private int position=-1;

        ViewHolder(View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
            sublabel = (TextView) view.findViewById(android.R.id.text2);
            sd_label = (TextView)view.findViewById(R.id.not_diable_flg);
            ic = (ImageView) view.findViewById(android.R.id.icon1);
            checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            check = view.findViewById(R.id.check);

            // removal時のみ
            if(sd_label!=null && !SAFInfo.isLOLLIPOP()){
                // Before Lollipop the label is hidden once here; bindView's named-item path does
                // not call setSD on those versions, so the label stays hidden.
                sd_label.setVisibility(View.GONE);
            }
        }

        public int getPosition(){
            return position;
        }

        public void setPosition(int pos){
            position=pos;
        }

        /**
         * Shows the label only for removal items, and the tree flag picks the text and background;
         * for example, removal true with tree false gives the not-removable text. Before Lollipop
         * the label is always hidden.
         */
        void setSD(boolean removal,boolean tree) {
            if(sd_label!=null) {
                if(SAFInfo.isLOLLIPOP()) {
                    sd_label.setVisibility(removal ? View.VISIBLE : View.GONE);
                    if(removal) {
                        if(tree) {
                            sd_label.setText(R.string.list_apk_removal);
                            sd_label.setBackgroundResource(R.drawable.list_sdcard_background);
                        }else{
                            sd_label.setText(R.string.list_apk_removal_not_remove);
                            sd_label.setBackgroundResource(R.drawable.list_no_disable_background);
                        }
                        sd_label.setVisibility(View.VISIBLE);
                    }else{
                        sd_label.setVisibility(View.GONE);
                    }
                }else{
                    sd_label.setVisibility(View.GONE);
                }
            }
        }
    }

}
