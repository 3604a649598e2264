/*
 * Supplies rows for a list of subtitle language names and forwards a tap on a row's title to a
 * SubtitlesLangSelectListener with its position and name. getView inflates row_lang only when no
 * row is recycled and keeps the row's TextView in a ViewHolder stored as the row tag. It also
 * stamps the current position on the TextView, so one shared click listener can look up the entry.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SubtitlesLangSelectListener;

public class SubtitlesLangAdapter extends BaseAdapter {

    private LayoutInflater li;
    private ArrayList<String> listSubtitlesLang;
    private SubtitlesLangSelectListener subtitlesLangSelectListener;

    /**
     * 자막 언어 항목 클릭 시 호출 listener
     */
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(subtitlesLangSelectListener != null) {
                // Reads the position stamped in getView and looks the name up in the list held at
                // click time, so a list swapped after binding is the one that gets read.
                subtitlesLangSelectListener.onSelectSubtitlesLang((Integer) v.getTag(), listSubtitlesLang.get((Integer) v.getTag()));
            }
        }
    };

    public SubtitlesLangAdapter(Context context) {
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public SubtitlesLangAdapter(Context context, ArrayList<String> listSubtitlesLang) {
        this.listSubtitlesLang = listSubtitlesLang;

        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only replaces the reference. Rows already shown keep their old text until the adapter is
     * told to refresh, for example with notifyDataSetChanged.
     */
    public void setSubtitlesList(ArrayList<String> listSubtitlesLang) {
        this.listSubtitlesLang = listSubtitlesLang;
    }

    /**
     * 자막 트랙 listener
     */
    public void setOnSubtitlesLangSelectListener(SubtitlesLangSelectListener listener) {
        subtitlesLangSelectListener = listener;
    }

    @Override
    public int getCount() {
        // A null list, which the context-only constructor leaves, counts as empty.
        return listSubtitlesLang == null ? 0 : listSubtitlesLang.size();
    }

    @Override
    public String getItem(int index) {
        // An index at or past the end returns null instead of throwing.
        return getCount() > index ? listSubtitlesLang.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        TextView tvTitleLang;

        // A recycled row already holds its ViewHolder, so inflation and findViewById run only for
        // new rows.
        if(row == null) {
            row = li.inflate(R.layout.row_lang, parent, false);
            tvTitleLang = (TextView) row.findViewById(R.id.title_lang);

            ViewHolder holder = new ViewHolder(tvTitleLang);
            row.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) row.getTag();
            tvTitleLang = holder.tvTitleLang;
        }

        // The position is written on every bind, because a recycled row still carries the tag from
        // its previous position.
        tvTitleLang.setTag(position);
        tvTitleLang.setOnClickListener(selectListener);

        tvTitleLang.setText(getItem(position));

        return row;
    }

    private class ViewHolder {
        TextView tvTitleLang;

        ViewHolder(TextView tvTitleLang) {
            this.tvTitleLang = tvTitleLang;
        }
    }
}
