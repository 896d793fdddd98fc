/*
 * Fills one item_crystal_gift_record row per CrystalGiftRecordItem; BaseQuickAdapter calls convert
 * for each row it shows, and the list handed to the constructor becomes the adapter's data.
 */
package cn.telrenix.im.crystalgift.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.telrenix.im.crystalgift.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKTimeUtils;

import java.util.List;

/** The claim records of a gift: avatar, name, time and quantity. */
public class CrystalGiftRecordAdapter extends BaseQuickAdapter<CrystalGiftRecordItem, BaseViewHolder> {
    /**
     * Used only to load avatars in convert.
     */
    private final Context context;

    public CrystalGiftRecordAdapter(List<CrystalGiftRecordItem> list, Context context) {
        super(R.layout.item_crystal_gift_record, list);
        this.context = context;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, CrystalGiftRecordItem item) {
        holder.setText(R.id.recordNameTv, item.userName);
        // createdAt goes straight to WKTimeUtils with a minute-precision pattern; quantity on the
        // next line is shown as its raw string.
        holder.setText(R.id.recordTimeTv, WKTimeUtils.getInstance().getTimeWithFormat(item.createdAt, "yyyy-MM-dd HH:mm"));
        holder.setText(R.id.recordQuantityTv, item.quantity);
        // The avatar is requested by the claimer's uid.
        GlideUtils.getInstance().showAvatarImg(context, item.uid, "", holder.<ImageView>getView(R.id.recordAvatarIv));
    }
}
