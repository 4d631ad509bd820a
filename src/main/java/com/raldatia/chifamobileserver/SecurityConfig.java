/*
 * Builds the HTTP security chain: CSRF off, no session, three paths open to everyone, and every
 * other request requiring an authenticated principal. A filter placed before the anonymous filter
 * compares the request's token header with the token stored in user preferences. On a match it
 * puts a ROLE_USER authentication into the security context, so the anonymous filter leaves it in
 * place and the authorization rule passes. Method-level pre and post annotations are enabled as
 * well.
 */
package com.raldatia.chifamobileserver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;
import org.springframework.web.filter.OncePerRequestFilter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.prefs.Preferences;

/**
 * A request that carries the desktop access token (preference "desktopAccessToken", published to
 * the cloud with each connection update) in the X-Desktop-Access-Token header gets ROLE_USER.
 * The health probe and the Chifa client's calls stay open.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {
    static final String TOKEN_HEADER = "X-Desktop-Access-Token";

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // CSRF is off and sessions are stateless because each request proves itself with the
        // header, and nothing is kept between requests.
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .authorizeRequests()
                .antMatchers("/actuator/health", "/v1/databasePath", "/v1/hubspotReport").permitAll()
                .anyRequest().authenticated().and()
                .addFilterBefore(new DesktopTokenFilter(), AnonymousAuthenticationFilter.class);
        return http.build();
    }

    static class DesktopTokenFilter extends OncePerRequestFilter {
        private final Preferences preferences = Preferences.userRoot().node("chifamobilepref");

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                throws ServletException, IOException {
            final String sent = request.getHeader(TOKEN_HEADER);
            // Read on every request, so a token changed in the preferences applies from the next
            // request on; with no stored token, no request is authenticated here.
            final String token = preferences.get("desktopAccessToken", null);
            // MessageDigest.isEqual takes a time that does not depend on where the two byte arrays
            // first differ.
            if (sent != null && token != null && MessageDigest.isEqual(
                    sent.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) {
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                        "desktop", null, AuthorityUtils.createAuthorityList("ROLE_USER")));
            }
            // The chain continues either way; without an authentication, the later authorization
            // step rejects every path that is not permitted to all.
            chain.doFilter(request, response);
        }
    }
}
