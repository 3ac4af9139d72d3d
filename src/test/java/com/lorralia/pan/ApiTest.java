package com.lorralia.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The rules the jobs rest on: Api's "ok"/"msg" handling, the CSRF fetch, Prefs' server address. */
public class ApiTest extends AppTestBase {

    @Test
    public void failedRepliesBecomeExceptionsWithTheServersMessage() throws Exception {
        // Without a session the token fetch fails before anything is posted.
        assertThrows(Api.NotLoggedInException.class, () -> Api.mkdir(app, 0, "x"));
        assertEquals("未登录", assertThrows(Api.ApiException.class, () -> Api.list(app, 0, null, null, null)).getMessage());

        loginAlice();
        Api.mkdir(app, 0, "x");
        assertEquals("已存在同名文件", assertThrows(Api.ApiException.class, () -> Api.mkdir(app, 0, "x")).getMessage());
        assertEquals(1, Api.list(app, 0, "folder", "name", "asc").length());
    }

    @Test
    public void serverAddressIsTrimmedAndDefaulted() {
        Prefs p = new Prefs(app);
        p.setServer("  http://127.0.0.1:8080/// ");
        assertEquals("http://127.0.0.1:8080", p.server());
        p.setServer("   ");
        assertEquals(Prefs.DEFAULT_SERVER, p.server());
        p.setServer(null);
        assertEquals(Prefs.DEFAULT_SERVER, p.server());
    }
}
