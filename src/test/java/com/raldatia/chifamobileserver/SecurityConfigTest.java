/*
 * Starts only the web layer for SqlController, with SecurityConfig and a mocked
 * FirebirdDataSourceConfig, and checks that /v1/sqlchifa2 is reached only with the desktop access
 * token stored in the user preferences. A request with the right token gets to the controller,
 * which then fails on the unusable data source; a missing or wrong token is answered with 403
 * before that.
 */
package com.raldatia.chifamobileserver;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@WebMvcTest(controllers = SqlController.class)
@Import(SecurityConfig.class)
class SecurityConfigTest {
    @Autowired
    private MockMvc mvc;
    @MockBean
    private FirebirdDataSourceConfig firebirdDataSourceConfig;

    @Test
    void onlyTheDesktopAccessTokenOpensTheSqlEndpoints() throws Exception {
        // Writes the real user preferences node, the same node the desktop token is read from.
        Preferences.userRoot().node("chifamobilepref").put("desktopAccessToken", "token-1");
        // With this data source the controller fails with a known message, which shows the request
        // got past security.
        when(firebirdDataSourceConfig.getOrCreateDataSource()).thenReturn(new MockDataSource());

        // the token lets the request in, where the unavailable database is reported
        Exception error = assertThrows(Exception.class, () -> mvc.perform(post("/v1/sqlchifa2").header(SecurityConfig.TOKEN_HEADER, "token-1")
                .contentType(MediaType.APPLICATION_JSON).content("[\"SELECT 1 FROM RDB$DATABASE\"]")));
        // MockMvc rethrows the handler's failure, and the controller's message is in its cause.
        assertEquals("FirebirdSQL instance is unavailable.", error.getCause().getMessage());
        mvc.perform(post("/v1/sqlchifa2").contentType(MediaType.APPLICATION_JSON).content("[]"))
                .andExpect(status().isForbidden());
        mvc.perform(post("/v1/sqlchifa2").header(SecurityConfig.TOKEN_HEADER, "token-2")
                .contentType(MediaType.APPLICATION_JSON).content("[]"))
                .andExpect(status().isForbidden());
        // 404 rather than 403 shows the health path is not blocked by the token check; this slice
        // simply has no handler for it.
        mvc.perform(get("/actuator/health")).andExpect(status().isNotFound());
    }
}
