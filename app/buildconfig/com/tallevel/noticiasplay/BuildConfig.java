// The app's BuildConfig (Android's build generates it): app/pom.xml copies this file, filtered, into target/generated-sources/buildconfig.
package com.tallevel.noticiasplay;

public final class BuildConfig {
    public static final String BUILD_TIME = "${maven.build.timestamp}";
}
