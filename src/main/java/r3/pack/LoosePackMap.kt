/*
 * Resolves a requested path to an archive entry, trying exact lookups first and then progressively
 * looser matches. The constructor builds three indexes from the entry list: normalized segment
 * paths, entries by final segment, and entries by final segment without its extension. Each has
 * extra keys with underscores removed. A lookup checks the location map and the direct package
 * match, then the caches, then these indexes with suffix scoring. Results and misses are cached
 * per path and raw-path pair.
 */
package r3.pack

import java.util.concurrent.ConcurrentHashMap
import r3.content.Content

open class LoosePackMap(
    private val list: List<Content>,
    val locationMap: Map<String, Content>? = null
) : PackMap(list) {

    /**
     * Memoizes successful loose lookups by cache key, so later calls return without rescoring and
     * without calling warnLooseMatch again.
     */
    private val cache = ConcurrentHashMap<String, Content>()
    /**
     * Keys that resolved to nothing; a repeat request returns null before any index work.
     */
    private val negativeCache: MutableSet<String> = ConcurrentHashMap.newKeySet()

    val nmap: Map<List<String>, Content>
    private val leafIndex: Map<String, List<Pair<List<String>, Content>>>
    private val baseNameIndex: Map<String, List<Pair<List<String>, Content>>>

    init {
        val m = HashMap<List<String>, Content>()
        val leafIndex = HashMap<String, MutableList<Pair<List<String>, Content>>>()
        val baseNameIndex = HashMap<String, MutableList<Pair<List<String>, Content>>>()

        list.forEach { c ->
            val segs = normalizeAndSegment(c.path)
            if (segs.isNotEmpty()) {
                m[segs] = c
                val stripped = segs.map { s -> s.replace("_", "") }
                // putIfAbsent keeps whatever entry already holds the underscore-free key, whereas
                // an exact key set later always overwrites it.
                if (stripped != segs) m.putIfAbsent(stripped, c)

                val pair = Pair(segs, c)
                val lastSeg = segs.lastOrNull()
                if (lastSeg != null) {
                    // Each entry is listed under its leaf and, if different, its underscore-free
                    // leaf, so list order follows entry order and exact-before-stripped.
                    leafIndex.getOrPut(lastSeg) { mutableListOf() }.add(pair)
                    val strippedLastSeg = lastSeg.replace("_", "")
                    if (strippedLastSeg != lastSeg) {
                        leafIndex.getOrPut(strippedLastSeg) { mutableListOf() }.add(pair)
                    }
                    
                    // For a leaf with no dot, substringBeforeLast returns the whole leaf, so
                    // extensionless files are indexed under their full name.
                    val baseName = lastSeg.substringBeforeLast('.')
                    if (baseName.isNotEmpty()) {
                        baseNameIndex.getOrPut(baseName) { mutableListOf() }.add(pair)
                        val strippedBase = baseName.replace("_", "")
                        if (strippedBase != baseName) {
                            baseNameIndex.getOrPut(strippedBase) { mutableListOf() }.add(pair)
                        }
                    }
                }
            }
        }
        this.nmap = m
        this.leafIndex = leafIndex
        this.baseNameIndex = baseNameIndex
    }

    constructor(iterable: Iterable<Content>) : this(iterable.toList(), null as Map<String, Content>?)
    constructor(iterable: Iterable<Content>, locationMap: Map<String, Content>?) : this(iterable.toList(), locationMap)

    open fun warnLooseMatch(requested: String, matched: Content, reason: String) {}

    override fun get(path: String): Content? = get(path, null)

    fun get(path: String, rawPath: String? = null): Content? {
        // An empty path or one made only of slashes resolves as index.html, keeping rawPath.
        if (path.trim('/', '\\').isBlank()) return get("index.html", rawPath)

        // 1. Check location map
        locationMap?.get(path)?.let { return it }

        // 2. Check raw path in location map
        if (rawPath != null) locationMap?.get(rawPath)?.let { return it }

        // 3. Check direct package match
        super.get(path)?.let { return it }
        
        // 4. Check raw path in direct package
        if (rawPath != null) super.get(rawPath)?.let { return it }

        // The raw path joins the key only when it differs, so a lookup with a raw path never
        // reuses a result cached for the plain path alone.
        val cacheKey = if (rawPath != null && rawPath != path) "$path||$rawPath" else path
        if (negativeCache.contains(cacheKey)) return null

        val existing = cache[cacheKey]
        if (existing != null) return existing

        // 5. Smart Normalize / Suffix Match
        val npath = normalizeAndSegment(path)
        var matchReason = "normalized path"
        
        // The exact normalized path is tried first, then the same segments with underscores
        // removed, and the candidate search only if both miss.
        val c = nmap[npath] ?: run {
            val stripped = npath.map { s -> s.replace("_", "") }
            nmap[stripped]
        } ?: run {
            val leaf = npath.lastOrNull()
            val leafStripped = leaf?.replace("_", "")
            
            val candidates = mutableListOf<Pair<List<String>, Content>>()
            if (leaf != null) {
                leafIndex[leaf]?.let { candidates.addAll(it) }
                if (leafStripped != null && leafStripped != leaf) {
                    leafIndex[leafStripped]?.let { candidates.addAll(it) }
                }
                
                // Try fallback extensions for leaf
                if (candidates.isEmpty()) {
                    // Used only when no leaf matched: html and htm swap, as do jpeg and jpg, e.g.
                    // photo.jpeg retries as photo.jpg.
                    val altLeaf = when {
                        leaf.endsWith(".html") -> leaf.removeSuffix("l") // .htm
                        leaf.endsWith(".htm") -> "${leaf}l" // .html
                        leaf.endsWith(".jpeg") -> "${leaf.substringBeforeLast('.')}.jpg"
                        leaf.endsWith(".jpg") -> "${leaf.substringBeforeLast('.')}.jpeg"
                        else -> null
                    }
                    if (altLeaf != null) {
                        leafIndex[altLeaf]?.let { candidates.addAll(it) }
                        val altLeafStripped = altLeaf.replace("_", "")
                        if (altLeafStripped != altLeaf) {
                            leafIndex[altLeafStripped]?.let { candidates.addAll(it) }
                        }
                    }
                }

                // Try base name match if still no candidates (for extensionless requests or CID requests)
                if (candidates.isEmpty() && (!leaf.contains('.') || path.contains("cid:", true) || path.contains("@mhtml.blink", true))) {
                    val baseName = leaf.substringBeforeLast('.')
                    baseNameIndex[baseName]?.let { candidates.addAll(it) }
                    val strippedBase = baseName.replace("_", "")
                    if (strippedBase != baseName) {
                        baseNameIndex[strippedBase]?.let { candidates.addAll(it) }
                    }
                }

                // Root index fallback
                if (candidates.isEmpty() && (leaf == "index.html" || leaf == "index.htm")) {
                    // Try common variants
                    val variants = listOf("default.html", "default.htm", "main.html", "main.htm", "home.html", "home.htm")
                    // Variants are tried in listed order and the loop stops at the first that
                    // yields anything, so default.html wins over main.html.
                    for (variant in variants) {
                        leafIndex[variant]?.let { candidates.addAll(it) }
                        if (candidates.isNotEmpty()) break
                    }
                    
                    // If still empty, and there's only one HTML file in the whole archive, use it
                    if (candidates.isEmpty()) {
                        // Counts by extension across all entries, not by leaf; with two or more
                        // HTML files nothing is guessed.
                        val htmlFiles = list.filter { it.ext.equals("html", true) || it.ext.equals("htm", true) }
                        if (htmlFiles.size == 1) {
                            val onlyHtml = htmlFiles[0]
                            candidates.add(Pair(normalizeAndSegment(onlyHtml.path), onlyHtml))
                        }
                    }
                }
            }

            var bestMatch: Content? = null
            // Starting at zero means a candidate scoring zero is never chosen by the loop.
            var bestScore = 0
            var bestLengthDiff = Int.MAX_VALUE

            for ((candPath, candContent) in candidates) {
                val score = countMatchingSuffixSegments(candPath, npath)
                if (score > bestScore) {
                    bestScore = score
                    bestMatch = candContent
                    bestLengthDiff = kotlin.math.abs(candPath.size - npath.size)
                } else if (score == bestScore && score > 0) {
                    val diff = kotlin.math.abs(candPath.size - npath.size)
                    if (diff < bestLengthDiff) {
                        bestMatch = candContent
                        bestLengthDiff = diff
                    }
                }
            }

            // If suffix scoring found nothing, pick the first candidate for index requests,
            // extensionless leaves or CID paths.
            if (bestMatch == null && candidates.isNotEmpty() && (leaf == "index.html" || leaf == "index.htm" || (leaf != null && !leaf.contains('.')) || path.contains("cid:", true))) {
                // Candidate order comes from the index lists, so this picks the earliest-indexed
                // entry.
                bestMatch = candidates[0].second
            }

            if (bestMatch != null) {
                if (bestScore > 0) {
                    matchReason = "suffix match score=$bestScore"
                } else {
                    matchReason = "loose candidate match"
                }
            }
            
            bestMatch
        }

        // Any step-5 hit, including an exact normalized match, is reported once through
        // warnLooseMatch with its reason.
        if (c != null) {
            cache[cacheKey] = c
            warnLooseMatch(path, c, matchReason)
        } else {
            negativeCache.add(cacheKey)
        }
        return c
    }
}
