package plus.nadezhda.core

/**
 * baseUrl is the engine's search address; the URL-encoded query is appended to it.
 */
enum class SearchEngine(val code: Byte, val displayName: String, val isPrivate: Boolean, val baseUrl: String) {
    DUCKDUCKGO(0, "DuckDuckGo", true, "https://duckduckgo.com/?q="),
    STARTPAGE(1, "Startpage", true, "https://www.startpage.com/do/search?query="),
    BRAVE(2, "Brave Search", true, "https://search.brave.com/search?q="),
    GOOGLE(3, "Google", false, "https://www.google.com/search?q="),
}
