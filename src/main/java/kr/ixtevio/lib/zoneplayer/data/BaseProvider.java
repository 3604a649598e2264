/*
 * Abstract base for data providers that pass reads and deletes to a DBHelper. Subclasses must
 * assign dbHelper before any call, because every method here goes through it.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.DBHelper;

abstract public class BaseProvider {
    Context context;
    String tableName;
    String tableKey;
    protected DBHelper dbHelper;


    protected void select(HashMap<String, String> columnMap, ProviderCallback callback) {
        dbHelper.select(columnMap, callback);
    }

    protected void select(ProviderCallback callback, String... filter) {
        dbHelper.select(callback, filter);
    }

    public void get(HashMap<String, String> columnMap, ProviderCallback callback) {
        select(columnMap, callback);
    }

    public void get(ProviderCallback callback, String... filter) {
        select(callback, filter);
    }

    public <T> void delete(T data) {
        dbHelper.delete(data);
    }

    public void deleteAll() {
        dbHelper.deleteAll();
    }


    /**
     * Receives the rows of a select as a list of the provider's data type.
     */
    public interface ProviderCallback<T> {
        void onResult(List<T> dataList);
    }


}
