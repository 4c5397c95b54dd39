package com.raldavan.kind;

import android.widget.GridView;
import android.widget.ListView;

import com.raldavan.kind.activity.RaldavanKindActivity;
import com.raldavan.kind.config.FusionField;
import com.raldavan.kind84_15.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    /** The launcher asks the init server, posts init, and opens the main screen with the menu and the wall. */
    @Test
    public void launcherOpensMainScreenWithMenuAndWall() {
        RaldavanKindActivity main = startApp();
        assertEquals(server.base(), FusionField.getbusiness_server());
        assertNotNull(main.findViewById(R.id.main_left_fragment));
        assertNotNull(main.findViewById(R.id.content_frame));
        waitFor(() -> ((GridView) main.findViewById(R.id.pullgridview)).getAdapter().getCount() == 3);
        // The item must be a boxed Integer; a "2015" string would not equal the boxed 2015.
        assertEquals(2015, ((ListView) main.findViewById(R.id.raldavan_listview)).getAdapter().getItem(0));
    }
}
