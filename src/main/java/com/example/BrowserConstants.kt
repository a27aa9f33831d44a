package com.example

object BrowserConstants {
    const val DEFAULT_DOMAIN = "lingualearn.example"
    const val DEFAULT_URL = "https://lingualearn.example"
    const val FALLBACK_HTTP_URL = "http://lingualearn.example"
    const val APP_DISPLAY_NAME = "Lingua Learn"
    const val ACADEMY_TITLE = "Lingua Learn School"
    
    /**
     * Default remote version manifest URL.
     */
    const val DEFAULT_UPDATE_URL = "https://lingualearn.example/app-version.json"
    
    /**
     * Fallback URL to try if the default update manifest endpoint fails.
     */
    const val FALLBACK_UPDATE_URL = "https://lingualearn.example/version.json"
}
