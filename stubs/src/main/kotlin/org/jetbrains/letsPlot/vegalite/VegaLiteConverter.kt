// Stand-in for Lets-Plot (not served here): converts a Vega-Lite spec subset into a Lets-Plot raw spec.
package org.jetbrains.letsPlot.vegalite

/**
 * Converts the single-view Vega-Lite subset of inline `data.values`, one mark and an encoding into a
 * Lets-Plot raw plot spec. Aggregates are computed here; a binned bar becomes a "histogram" layer
 * binned by the renderer (`bins` = `bin.maxbins`, default 10). Nominal and ordinal numbers become
 * strings, so the renderer treats them as discrete.
 */
object VegaLiteConverter {
    private val BRACKETED_FIELD = Regex("""^\['((?:\\'|[^'])*)']$""")
    private val DISCRETE_TYPES = setOf("nominal", "ordinal")
    private val DISCRETE_CHANNELS = listOf("x", "y", "xOffset", "yOffset", "color", "shape", "column", "row")
    private val LAYER_AES = mapOf("size" to "size", "shape" to "shape", "opacity" to "alpha", "theta" to "slice", "text" to "label")
    private val VALUE_ORDER = nullsLast(Comparator<Any> { a, b ->
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else a.toString().compareTo(b.toString())
    })

    /** Throws IllegalStateException on a missing or unknown mark, missing `data.values` or an unknown field. */
    fun toLetsPlotSpec(vegaSpec: Map<String, Any?>): Map<String, Any?> {
        val values = (vegaSpec["data"] as? Map<*, *>)?.get("values") as? List<*>
            ?: error("Vega-Lite spec has no data.values list")
        var rows: List<Map<String, Any?>> = values.map { (it as? Map<*, *>)?.stringKeys() ?: error("data.values holds a non-object row: $it") }
        val columns = rows.flatMapTo(LinkedHashSet()) { it.keys }

        val markDef = vegaSpec["mark"]
        val markProps = (markDef as? Map<*, *>)?.stringKeys().orEmpty()
        val mark = (markProps["type"] ?: markDef) as? String ?: error("Vega-Lite spec has no mark")
        val geom = when (mark.lowercase()) {
            "bar" -> "bar"
            "line" -> "line"
            "area" -> "area"
            "point", "circle", "square", "tick" -> "point"
            "arc" -> "pie"
            "rect" -> "tile"
            else -> error("Unsupported Vega-Lite mark: $mark")
        }

        val channels: Map<String, Map<String, Any?>> = (vegaSpec["encoding"] as? Map<*, *>).orEmpty().entries.mapNotNull { (k, v) ->
            val def = if (v is List<*>) v.firstOrNull() else v
            (def as? Map<*, *>)?.let { k.toString() to it.stringKeys() }
        }.toMap()
        val fields: Map<String, String?> = channels.mapValues { (ch, def) ->
            (def["field"] as? String)?.let { raw ->
                val unquoted = BRACKETED_FIELD.matchEntire(raw)?.groupValues?.get(1)?.replace("\\'", "'")
                listOfNotNull(raw, unquoted).firstOrNull { it in columns } ?: error("Field '$raw' of channel '$ch' is not a data column")
            }
        }
        fun prop(ch: String, key: String): Any? = channels[ch]?.get(key)
        fun type(ch: String) = (prop(ch, "type") as? String)?.lowercase()

        val binned = geom == "bar" && prop("x", "bin").let { it == true || it is Map<*, *> }
        val measures = LinkedHashMap<String, String>()
        if (!binned) channels.forEach { (ch, def) -> (def["aggregate"] as? String)?.let { measures[ch] = it.lowercase() } }
        if (geom == "pie" && "theta" !in measures) measures["theta"] = if (fields["theta"] != null) "sum" else "count"
        fun measureName(ch: String) = fields[ch]?.takeIf { measures[ch] != "count" } ?: "count"
        fun name(ch: String) = if (ch in measures) measureName(ch) else fields[ch]

        // Explicit sorts reorder the rows, so discrete levels appear in the requested order.
        for (ch in listOf("order", "color", "y", "x")) {
            val field = fields[ch] ?: continue
            when ((prop(ch, "sort") as? String)?.lowercase()) {
                "ascending" -> rows = rows.sortedWith(compareBy(VALUE_ORDER) { it[field] })
                "descending" -> rows = rows.sortedWith(compareByDescending(VALUE_ORDER) { it[field] })
                null -> if (ch == "order") rows = rows.sortedWith(compareBy(VALUE_ORDER) { it[field] })
            }
        }

        val outColumns: List<String>
        if (measures.isEmpty()) {
            outColumns = columns.toList()
        } else {
            val keys = channels.keys.filter { it !in measures }.mapNotNull { fields[it] }.distinct()
            rows = rows.groupBy { row -> keys.map { row[it] } }.map { (key, group) ->
                val out = LinkedHashMap<String, Any?>()
                keys.zip(key).forEach { (k, v) -> out[k] = v }
                measures.forEach { (ch, agg) -> out[measureName(ch)] = aggregate(agg, group.map { row -> fields[ch]?.let { row[it] } }) }
                out
            }
            outColumns = keys + measures.keys.map(::measureName)
        }
        val data = outColumns.distinct().associateWithTo(LinkedHashMap<String, Any?>()) { c -> rows.mapTo(ArrayList()) { it[c] } }
        for (ch in DISCRETE_CHANNELS) {
            val field = fields[ch]?.takeIf { type(ch) in DISCRETE_TYPES && ch !in measures } ?: continue
            data[field] = (data[field] as List<*>).mapTo(ArrayList()) { if (it is Number) formatNumber(it) else it }
        }

        val colorAes = if (geom == "line" || geom == "point") "color" else "fill"
        val layer = linkedMapOf<String, Any?>("geom" to if (binned) "histogram" else geom)
        val mapping = LinkedHashMap<String, Any?>()
        val layerMapping = LinkedHashMap<String, Any?>()
        if (geom != "pie") {
            name("x")?.let { mapping["x"] = it }
            if (!binned) name("y")?.let { mapping["y"] = it }
        }
        name("color")?.let { layerMapping[colorAes] = it }
        (prop("color", "value") as? String)?.let { layer[colorAes] = it }
        LAYER_AES.forEach { (ch, aes) -> if (geom == "pie" || ch != "theta") name(ch)?.let { layerMapping[aes] = it } }
        if (binned && (prop("y", "aggregate") as? String)?.lowercase() == "sum") fields["y"]?.let { layerMapping["weight"] = it }
        layer["mapping"] = layerMapping

        when {
            binned -> layer["bins"] = ((prop("x", "bin") as? Map<*, *>)?.get("maxbins") as? Number)?.toInt() ?: 10
            geom == "bar" || geom == "pie" -> layer["stat"] = "identity"
        }
        if (geom == "bar" && !binned && (type("x") == "quantitative" || "x" in measures) && type("y") != "quantitative" && "y" !in measures) {
            layer["orientation"] = "y"
        }
        if (geom == "bar" || geom == "area") {
            val stackChannel = listOf("y", "x").firstOrNull { channels[it]?.containsKey("stack") == true }
            val stack = stackChannel?.let { prop(it, "stack") }
            layer["position"] = when {
                geom == "bar" && ("xOffset" in channels || "yOffset" in channels) -> "dodge"
                stackChannel != null && stack == null -> "identity"
                stack == false || stack == "none" -> "identity"
                stack == "normalize" -> "fill"
                else -> "stack"
            }
        }
        if ("opacity" !in layerMapping) {
            ((prop("opacity", "value") ?: markProps["opacity"]) as? Number)?.let { layer["alpha"] = it.toDouble() }
        }

        val spec = linkedMapOf<String, Any?>("kind" to "plot", "data" to data, "mapping" to mapping, "layers" to mutableListOf(layer))
        if (fields["column"] != null || fields["row"] != null) {
            spec["facet"] = linkedMapOf<String, Any?>("name" to "grid").apply {
                fields["column"]?.let { put("x", it) }
                fields["row"]?.let { put("y", it) }
            }
        }
        val title = vegaSpec["title"].let { (it as? Map<*, *>)?.get("text") ?: it } as? String
        title?.let { spec["ggtitle"] = linkedMapOf<String, Any?>("text" to it) }
        val scales = listOf("x", "y").mapNotNullTo(ArrayList<Any?>()) { ch ->
            (prop(ch, "title") as? String)?.let { linkedMapOf<String, Any?>("aesthetic" to ch, "name" to it) }
        }
        if (scales.isNotEmpty()) spec["scales"] = scales
        (prop("color", "title") as? String)?.let { spec["guides"] = linkedMapOf<String, Any?>(colorAes to linkedMapOf<String, Any?>("title" to it)) }
        return spec
    }

    private fun aggregate(agg: String, values: List<Any?>): Any? {
        val nums = values.mapNotNull { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() }
        return when (agg) {
            "count" -> values.size
            "distinct" -> values.toSet().size
            "sum" -> nums.sum()
            "mean", "average" -> nums.takeIf { it.isNotEmpty() }?.average()
            "min" -> nums.minOrNull()
            "max" -> nums.maxOrNull()
            "median" -> nums.sorted().takeIf { it.isNotEmpty() }?.let { (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 }
            else -> error("Unsupported Vega-Lite aggregate: $agg")
        }
    }

    private fun formatNumber(n: Number): String {
        val d = n.toDouble()
        return if (d == Math.rint(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString() else n.toString()
    }

    private fun Map<*, *>.stringKeys(): Map<String, Any?> = entries.associate { it.key.toString() to it.value }
}
