package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

/**
 * The learning records kept in lms_data.db (table TB_LMS, key lms_id).
 */
public class LMSProvider extends BaseProvider {
    public LMSProvider(Context context) {
        this.context = context;
        this.tableName = "TB_LMS";
        this.tableKey = "lms_id";
        this.dbHelper = LMSDBHelper.with(context);
    }
}
