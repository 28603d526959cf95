/*
 * Shows certificate entries as rows in an Android list. setItems or clear replaces the backing
 * list and tells the view to redraw. getView inflates a row layout only when no recycled row is
 * offered, and keeps the row's child views in a ViewHolder stored as the view tag. It then fills
 * in the policy, a subject trimmed to 15 characters, the issuer, the expiry text, and an icon
 * chosen by the sign of getExpiredImg.
 */
package kr.go.velmerel.app.android.plugins.certificate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.go.velmerel.app.R;

public class CertItemAdapter extends BaseAdapter {
    /**
     * setItems stores the caller's list itself and does not copy it, so later changes to that list
     * show after the next notify.
     */
    ArrayList<CertItem> items = new ArrayList<CertItem>();

    public CertItemAdapter() {
    }

    /**
     * If an earlier setItems(null) left the field empty, a fresh list is made first, so clear
     * always leaves an empty, usable list.
     */
    public void clear() {
        if (items == null) {
            items = new ArrayList<CertItem>();
        }

        items.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids shift whenever the list is replaced or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are looked up once.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.adapter_item_cert, null);

            holder.explainView = convertView.findViewById(R.id.txt_explain);
            holder.subjectView = convertView.findViewById(R.id.txt_subject);
            holder.issuerView = convertView.findViewById(R.id.txt_issuer);
            holder.expiredView = convertView.findViewById(R.id.txt_expiredday);
            holder.certImageView = convertView.findViewById(R.id.img_cert);

            // The holder is stored as the tag so that reused rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CertItem item = items.get(position);

        if (item != null) {
            holder.explainView.setText(item.getPolicy());

            // 이름 표시 부분
            String subjectStr = item.getSubjectName();

            // A 20-character name shows its first 15 characters plus "..."; a name of 15
            // characters or fewer shows whole.
            if (subjectStr.length() > 15) {
                holder.subjectView.setText(subjectStr.substring(0, 15) + "...");
            } else {
                holder.subjectView.setText(subjectStr);
            }

            holder.issuerView.setText(item.getIssuerName());
            holder.expiredView.setText(item.getExpiredTime());

            int expired = item.getExpiredImg();

            // Zero, negative and positive values each pick a different drawable, so every int maps
            // to exactly one icon.
            if (expired == 0) {
                holder.certImageView.setBackgroundResource(R.drawable.ksw_icon_cert_expire);
            } else if (expired < 0) {
                holder.certImageView.setBackgroundResource(R.drawable.ksw_icon_cert_expired);
            } else if (expired > 0) {
                holder.certImageView.setBackgroundResource(R.drawable.ksw_icon_cert_normal);
            }
        }

        return convertView;
    }


    public void setItems(ArrayList<CertItem> list) {
        items = list;
        notifyDataSetChanged();
    }

    /**
     * Caches one row's views; it lives only as that row's tag.
     */
    private class ViewHolder {
        TextView explainView;
        TextView subjectView;
        TextView issuerView;
        TextView expiredView;

        ImageView certImageView;
    }
}
