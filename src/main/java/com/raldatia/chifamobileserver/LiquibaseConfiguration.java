/*
 * Defines the Liquibase bean that applies the master changelog to the Firebird pool. It does so
 * only in server mode and only when a real pool could be built. Returning null in the other cases
 * means no migrations run.
 */
package com.raldatia.chifamobileserver;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

@Configuration
public class LiquibaseConfiguration {
    private static final String CHANGELOG_LOCATION = "classpath:/db/migration/masterChangelog.xml";

    @Bean
    public SpringLiquibase liquibase(FirebirdDataSourceConfig firebirdDataSourceConfig,
                                     ResourceLoader resourceLoader) {
        if (MyParametre.getAppType() == MyParametre.AppType.CLIENT){
            return null;
        }
        // do not apply changelogs on database if DataSource is not valid
        if (firebirdDataSourceConfig.getOrCreateDataSource() instanceof MockDataSource) {
            return null;
        }

        final var springLiquibase = new SpringLiquibase();
        springLiquibase.setDataSource(firebirdDataSourceConfig.getOrCreateDataSource());
        springLiquibase.setChangeLog(CHANGELOG_LOCATION);

        springLiquibase.setResourceLoader(resourceLoader);
        return springLiquibase;
    }
}
