package com.mivorio.dev473014.app741298;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class LaunchCallback implements com.flurry.android.b {
    @Override
    public void a() {
        // The package name goes out twice: once on its own and once inside app_launch.
        a.a("package_name", "com.mivorio.dev473014.app741298");
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev473014.app741298");
        a.a("app_launch", parameters);
    }
}
