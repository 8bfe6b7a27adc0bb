/*
 * Turns the BackupDbFile records in the list it shares with BackupDbActivity into card rows. Each
 * row shows the creation time as its title, the file name and readable size as its subtitle, and a
 * tag when the record's MD5 equals the MD5 of the local database file. Taps and long presses pass
 * the row position to listeners the activity sets. These listeners are called without a null
 * check, so the activity sets both before attaching the adapter.
 */
package com.renvonix.sdk.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.renvonix.sdk.R;

import java.util.List;

/**
 * @description 通用适配器
 */

public class BackupDbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The same list object as the activity's mList, kept by reference and not copied. Changes made
     * there appear here after notifyDataSetChanged.
     */
    private List<BackupDbFile> list;

    public BackupDbAdapter(Context mContext, List<BackupDbFile> list) {
        this.mContext = mContext;
        this.list = list;
    }


    /**
     * 单击事件
     */
    private OnItemClick onItemCommonClick;

    public void setOnItemClick(OnItemClick clickListener) {
        onItemCommonClick = clickListener;
    }

    public interface OnItemClick {
        /**
         * item 监听事件回调
         */
        void onCommonClick(View view, int pos);
    }

    /**
     * 长按事件
     */
    private OnItemLongClick onItemCommonLongClick;

    public void setOnItemLongClick(OnItemLongClick longClickListener) {
        onItemCommonLongClick = longClickListener;
    }

    public interface OnItemLongClick {
        /**
         * item 监听事件回调
         */
        boolean onCommonLongClick(View view, int pos);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_ordinary_assembly, parent, false);
        return new BackupDbAdapter.CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        BackupDbAdapter.CommonViewHolder h = ((BackupDbAdapter.CommonViewHolder) holder);
        h.title.setText(list.get(position).getCreatedAt()); //创建日期


        // When the stored file has no name, the subtitle is hidden, so the row shows only the
        // date.
        if (list.get(position).getBmobFile().getFilename() == null) {
            h.sub.setVisibility(View.GONE);
        } else {
            h.sub.setVisibility(View.VISIBLE);
            h.sub.setText(list.get(position).getBmobFile().getFilename() + "        大小：" + FileMemoryUtil.prettyByteSize(list.get(position).getBackupFileSize()));
        }



        // The local database file is hashed on every bind and compared with the MD5 saved for the
        // record. A match marks that record as the current local state. Both branches set
        // visibility because recycled rows keep their previous state.
        String localMD5Db = MD5Utils.getMD5FromFile(mContext.getDatabasePath(BackupBmobDbUtil.DBNAME).getPath());
        if (list.get(position).getMD5File().equals(localMD5Db)) {
            h.tag.setVisibility(View.VISIBLE);
        }else{
            h.tag.setVisibility(View.INVISIBLE);
        }


        h.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound and is what the activity uses to
                // index mList.
                onItemCommonClick.onCommonClick(v, position);
            }
        });

        h.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemCommonLongClick.onCommonLongClick(v, position);
                // The long-press callback's result is ignored, and true is always returned so the
                // view does not also take the press as a click.
                return true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Views are looked up once for each inflated row and reused whenever the row is bound to
     * another record.
     */
    private class CommonViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView sub;


        CardView cardView;

        ImageView tag;


        CommonViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.settings_item_title);
            sub = itemView.findViewById(R.id.settings_item_sub);


            cardView = itemView.findViewById(R.id.common_content_card);
            tag = itemView.findViewById(R.id.item_tag);
        }
    }

}
