package com.example.techtok

object Config {
    // Supabase Project → Settings → API
    const val SUPABASE_URL = "https://project-ref.supabase.example"
    /**
     * Anon key must come from the same project as SUPABASE_URL.
     */
    const val SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY"

    /**
     * Storage bucket name; it must match a bucket that exists in the Supabase project.
     */
    const val BUCKET = "media"

    // एक डिवाइस पर एक साथ कितने अकाउंट
    const val MAX_ACCOUNTS_ON_DEVICE = 10

    // हैंडल: 3–24 अक्षर, सिर्फ़ a-z, 0-9, _ और .
    val handleRegex = Regex("^[a-z0-9_.]{3,24}$")
}
