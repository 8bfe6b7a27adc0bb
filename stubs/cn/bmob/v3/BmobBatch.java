// Stand-in for the Bmob cloud SDK's batch (README): each row is inserted on its own, with one
// BatchResult a row in the list's order.
package cn.bmob.v3;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.listener.QueryListListener;

public class BmobBatch {

    private final List<BmobObject> inserts = new ArrayList<>();

    public BmobBatch insertBatch(List<BmobObject> objects) {
        inserts.addAll(objects);
        return this;
    }

    public void doBatch(QueryListListener<BatchResult> listener) {
        List<BatchResult> results = new ArrayList<>();
        for (BmobObject object : inserts) {
            results.add(new BatchResult(object.insert()));
        }
        listener.done(results, null);
    }
}
