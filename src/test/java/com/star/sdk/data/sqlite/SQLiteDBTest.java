/*
 * Exercises SQLiteDB under Robolectric. Event configs are saved, read back by config id and
 * updated. Report rows are kept in two tables chosen by a boolean and are deleted by uid.
 * Screen-touch rows are stored per config, read back in clickRnk order one at a time or in pages,
 * and deleted by clickRnk range.
 */
package com.star.sdk.data.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.star.sdk.data.bean.DataReportBean;
import com.star.sdk.data.bean.EventConfigBean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDBTest {

    private SQLiteDB db;

    @Before
    public void openStore() throws Exception {
        // Each test has a new application, so the store is opened again in it.
        Field instance = SQLiteDB.class.getDeclaredField("sqliteDB");
        instance.setAccessible(true);
        // Setting the static sqliteDB field to null drops the cached instance, so getInstance
        // below builds a store on this test's application.
        instance.set(null, null);
        db = SQLiteDB.Companion.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eventConfigsAreKeyedByConfigIdAndUpdated() {
        // A positive return means the save succeeded; the saved bean has cfg1 in its last argument
        // and null before it.
        assertTrue(db.saveEventConfig(new EventConfigBean("click", true, 30, 500L, 1000L, 0L, 10L, "u1", null, "cfg1")) > 0);
        EventConfigBean saved = db.queryEventConfig("cfg1");
        // The bean read back has cfg1 in its ninth argument and null in its tenth, the reverse of
        // the saved one, and equality depends on exactly that.
        assertEquals(new EventConfigBean("click", true, 30, 500L, 1000L, 0L, 10L, "u1", "cfg1", null), saved);
        saved.setStatus(false);
        saved.setInterval(60);
        saved.setCollection_limit(800L);
        saved.setStarDate(2000L);
        saved.setClickRnk(7L);
        saved.setTotalClickRnk(17L);
        // updateEventConfig returns the number of rows changed, 1 here, and the re-read bean must
        // match every field set above.
        assertEquals(1, db.updateEventConfig(saved));
        assertEquals(saved, db.queryEventConfig("cfg1"));
        assertNull(db.queryEventConfig("unknown"));
    }

    @Test
    public void reportRowsAreKeptPerTableAndDeletedByUid() {
        // The table is empty at first, so this gives null; further down it gives the first row
        // saved with false.
        assertNull(db.queryEventDataInfo());
        // The boolean picks the table, so rows saved with false and rows saved with true never
        // appear in each other's queries.
        db.saveEventDataInfo(new DataReportBean("{\"e\":1}", "a", 0), false);
        db.saveEventDataInfo(new DataReportBean("{\"e\":2}", "b", 0), true);
        db.saveEventDataInfo(new DataReportBean("{\"e\":3}", "b", 0), true);
        assertEquals(new DataReportBean("{\"e\":1}", "a", 0), db.queryEventDataInfo());
        assertEquals(List.of(new DataReportBean("{\"e\":1}", "a", 0)), db.queryAllEventData(false));
        assertEquals(List.of(new DataReportBean("{\"e\":2}", "b", 0), new DataReportBean("{\"e\":3}", "b", 0)),
                db.queryAllEventData(true));
        // An empty uid deletes nothing, and b in the false table deletes nothing because that
        // table's only row has uid a; in the true table, b removes both of its rows.
        assertEquals(0, db.deleteByContent("", true));
        assertEquals(0, db.deleteByContent("b", false));
        assertEquals(2, db.deleteByContent("b", true));
        assertTrue(db.queryAllEventData(true).isEmpty());
        assertEquals(1, db.queryAllEventData(false).size());
    }

    @Test
    public void screenTouchRowsComeInClickRnkOrderPerConfigAndAreDeletedByRange() {
        // The ranks are saved out of order (3, 1, 4, 2), which proves the read order comes from
        // clickRnk and not from insertion.
        for (long clickRnk : new long[]{3, 1, 4, 2}) {
            db.saveEventScreenTouch(new DataReportBean("touch" + clickRnk, "u1", 0), clickRnk, "cfgA");
        }
        db.saveEventScreenTouch(new DataReportBean("other", "u1", 0), 2, "cfgB");
        // Rows are saved with 0 in their third field but come back holding their clickRnk there,
        // so the expected beans are built with the rank.
        List<DataReportBean> expected = LongStream.rangeClosed(1, 4)
                .mapToObj(clickRnk -> new DataReportBean("touch" + clickRnk, "u1", clickRnk)).collect(Collectors.toList());
        assertEquals(expected, db.queryAllScreenEventData("cfgA"));
        List<DataReportBean> streamed = new ArrayList<>();
        db.processScreenEventData("cfgA", bean -> {
            streamed.add(bean);
            return Unit.INSTANCE;
        });
        assertEquals(expected, streamed);

        // Deleting ranks 2 through 3 in cfgA removes two rows and leaves ranks 1 and 4, while
        // cfgB's rank-2 row stays.
        assertEquals(2, db.deleteEventScreenTouch(2, 3, "cfgA"));
        assertEquals(List.of(expected.get(0), expected.get(3)), db.queryAllScreenEventData("cfgA"));
        assertEquals(List.of(new DataReportBean("other", "u1", 2)), db.queryAllScreenEventData("cfgB"));
    }

    @Test
    public void pagingHandsOverFullPagesThenTheRest() {
        // Saves 250 rows in descending rank order, from 250 down to 1.
        for (long clickRnk = 250; clickRnk >= 1; clickRnk--) {
            db.saveEventScreenTouch(new DataReportBean("touch", "u1", 0), clickRnk, "cfgP");
        }
        List<Integer> pageSizes = new ArrayList<>();
        List<Long> clickRnks = new ArrayList<>();
        db.queryAllWithPaging("cfgP", page -> {
            pageSizes.add(page.size());
            page.forEach(bean -> clickRnks.add(bean.getClickRnk()));
            return Unit.INSTANCE;
        });
        // Pages hold at most 100 rows, so 250 rows split into 100, 100 and the last 50, with ranks
        // rising across pages from 1 to 250.
        assertEquals(List.of(100, 100, 50), pageSizes);
        assertEquals(LongStream.rangeClosed(1, 250).boxed().collect(Collectors.toList()), clickRnks);
    }
}
