// Stand-in for Lets-Plot (not served here): draws a raw plot spec (layers, axes, facets, legend) as SVG.
package org.jetbrains.letsPlot.core.util

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin

private val PALETTE = listOf("#118ED8", "#F39C12", "#E74C3C", "#27AE60", "#8E44AD", "#16A085", "#D35400", "#2C3E50", "#F1C40F", "#7F8C8D")
private val FILL_GEOMS = setOf("bar", "area", "histogram", "pie", "tile")
private const val FONT = 11.0
private const val PAD = 10.0

/** A shape in data space: 'r' rect, 'l' line, 'a' area, 'p' point, 's' pie slice (xs = fractions, ys = hole, with a label). */
private class Mark(
    val kind: Char, val xs: List<Double>, val ys: List<Double>, val color: String, val alpha: Double,
    val size: Double = 3.5, val shape: Int = 0, val label: String? = null,
)

private class Layer(val raw: Map<String, Any?>, plotData: Any?, plotMapping: Map<String, Any?>) {
    val geom = (raw["geom"] as? String)?.lowercase() ?: "point"
    val data: Map<String, List<Any?>> = (raw["data"] ?: plotData).strMap().mapValues { (it.value as? List<*>).orEmpty() }
    val mapping = (plotMapping + raw["mapping"].strMap()).entries.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
    val size = data.values.maxOfOrNull { it.size } ?: 0
    val isFill = geom in FILL_GEOMS
    val colorAes = (if (isFill) listOf("fill", "color") else listOf("color", "fill")).firstOrNull { it in mapping }
    val position = raw["position"] as? String ?: raw["position"].strMap()["name"] as? String
        ?: if (geom == "bar" || geom == "area" || geom == "histogram") "stack" else "identity"
    val alpha = num(raw["alpha"])
    val horizontal = raw["orientation"] == "y"
    fun value(aes: String, row: Int): Any? = mapping[aes]?.let { data[it]?.getOrNull(row) }
    fun column(aes: String): List<Any?> = mapping[aes]?.let { data[it] }.orEmpty()
}

/** A position scale: discrete levels sit at 0, 1, 2...; lo..hi is the data range, then the domain. */
private class Axis(val levels: List<String>?) {
    var lo = Double.POSITIVE_INFINITY
    var hi = Double.NEGATIVE_INFINITY
    fun pos(v: Any?): Double? = if (levels == null) num(v) else levels.indexOf(label(v)).takeIf { it >= 0 }?.toDouble()
    fun include(v: Double) {
        lo = min(lo, v)
        hi = max(hi, v)
    }
    fun finish(baseline: Boolean) {
        if (levels != null) { lo = -0.6; hi = levels.size - 0.4; return }
        if (!lo.isFinite()) { lo = 0.0; hi = 1.0 }
        if (lo == hi) { lo -= 0.5; hi += 0.5 }
        val pad = (hi - lo) * 0.05
        if (!(baseline && lo == 0.0)) lo -= pad
        if (!(baseline && hi == 0.0)) hi += pad
    }
    /** Where [v] falls along the domain, 0..1. */
    fun t(v: Double) = (v - lo) / (hi - lo)
    fun ticks(target: Int) = levels?.mapIndexed { i, s -> i.toDouble() to s } ?: niceTicks(lo, hi, target)
}

private class ColorScale(val aes: String, values: List<Any?>, val palette: List<String>) {
    val continuous = values.any { it != null } && values.all { it == null || it is Number }
    val levels = values.filterNotNull().map(::label).distinct()
    val lo = values.mapNotNull(::num).minOrNull() ?: 0.0
    val hi = values.mapNotNull(::num).maxOrNull() ?: 1.0
    fun color(v: Any?): String =
        if (continuous) gradient(((num(v) ?: lo) - lo) / (if (hi > lo) hi - lo else 1.0))
        else palette[max(0, levels.indexOf(label(v))) % palette.size]
}

private class Panel(val col: Int, val row: Int, val colLabel: String?, val rowLabel: String?, val marks: List<Mark>)

internal class SvgPlot(private val spec: Map<String, Any?>, private val width: Double, private val height: Double) {
    /** Warnings about parts of the spec that could not be drawn. */
    val messages = LinkedHashSet<String>()
    /**
     * Only element colours, fills and blank flags are read from the theme, so font sizes, families
     * and margins set there have no effect, unlike in Lets-Plot.
     */
    private val theme = spec["theme"].strMap()
    private val layers = (spec["layers"] as? List<*>).orEmpty().map { Layer(it.strMap(), spec["data"], spec["mapping"].strMap()) }
    /**
     * Each scale gives only its aesthetic, name and values here, so limits, breaks, labels and
     * transforms such as log10 are not applied, while Lets-Plot applies them.
     */
    private val scales = (spec["scales"] as? List<*>).orEmpty().map { it.strMap() }
    /**
     * One colour scale serves the whole plot, taken from the first layer that maps colour or fill,
     * whereas Lets-Plot keeps separate colour and fill scales.
     */
    private val colorScale: ColorScale? = layers.firstOrNull { it.colorAes != null }?.let { first ->
        val aes = first.colorAes!!
        val values = layers.flatMap { l -> l.colorAes?.takeIf { l.mapping[it] == first.mapping[aes] }?.let { l.column(it) }.orEmpty() }
        val palette = scales.firstOrNull { it["aesthetic"] == aes }?.let { it["values"] as? List<*> }?.filterIsInstance<String>()
        ColorScale(aes, values, palette?.takeIf { it.isNotEmpty() } ?: PALETTE)
    }
    private val out = StringBuilder()

    /**
     * The coord part of the spec is never read, so a flipped or polar coordinate system has no
     * effect here, unlike in Lets-Plot.
     */
    fun render(): String {
        layers.forEach { l -> l.mapping.values.filter { it !in l.data }.forEach { messages += "Variable not found: '$it'" } }
        // Only the x and y fields of the facet spec are read, and every panel shares one pair of
        // axes, so facet options such as free scales or column counts do nothing here, unlike in
        // Lets-Plot.
        val fx = spec["facet"].strMap()["x"] as? String
        val fy = spec["facet"].strMap()["y"] as? String
        val colLevels = fx?.let(::facetLevels) ?: listOf(null)
        val rowLevels = fy?.let(::facetLevels) ?: listOf(null)
        val x = Axis(discreteLevels("x"))
        val y = Axis(discreteLevels("y"))
        val panels = rowLevels.flatMapIndexed { r, rl ->
            colLevels.mapIndexed { c, cl -> Panel(c, r, cl, rl, layers.flatMap { marks(it, rowsFor(it, fx, cl, fy, rl), x, y) }) }
        }
        val drawn = panels.flatMap { it.marks }.filter { it.kind != 's' }
        drawn.forEach { m -> m.xs.forEach(x::include); m.ys.forEach(y::include) }
        val baseline = drawn.any { it.kind == 'r' || it.kind == 'a' }
        x.finish(baseline)
        y.finish(baseline)

        val positional = layers.any { it.geom != "pie" }
        val axisText = positional && !blank("axis_text")
        val xTitle = if (positional && !blank("axis_title")) axisTitle("x") else ""
        val yTitle = if (positional && !blank("axis_title")) axisTitle("y") else ""
        // Only the title text is drawn, so a subtitle given with the title is left out, though
        // Lets-Plot draws it.
        val title = spec["ggtitle"].strMap()["text"] as? String
        val strips = !blank("strip_text")
        val legend = legend()
        // Only bottom and top lay the legend out as rows, and both put it under the panels, while
        // left and numeric positions end up at the right; Lets-Plot places each of these where
        // asked.
        val bottomLegend = (theme["legend_position"] as? String)?.lowercase() in setOf("bottom", "top")
        val legendAt = legend?.let { layoutLegend(it.first, it.second.map { e -> e.first }, bottomLegend) }
        val nc = max(1, colLevels.size)
        val nr = max(1, rowLevels.size)
        val strip = if (fx != null && strips) 20.0 else 0.0
        val gap = if (nc > 1 || nr > 1) 10.0 else 0.0
        val left = PAD + (if (yTitle.isNotEmpty()) 20.0 else 0.0) +
            (if (axisText) (y.ticks(5).maxOfOrNull { textWidth(it.second, FONT) } ?: 0.0) + 8 else 0.0)
        val top = PAD + (if (title != null) 26.0 else 0.0)
        val right = width - PAD - (if (fy != null && strips) 20.0 else 0.0) - (if (legendAt != null && !bottomLegend) legendAt.width + 16 else 0.0)
        val bottom = height - PAD - (if (axisText) 18.0 else 0.0) - (if (xTitle.isNotEmpty()) 20.0 else 0.0) -
            (if (legendAt != null && bottomLegend) legendAt.height + 10 else 0.0)
        val pw = max(10.0, (right - left - gap * (nc - 1)) / nc)
        val ph = max(10.0, (bottom - top - strip * nr - gap * (nr - 1)) / nr)

        out.append("""<svg xmlns="http://www.w3.org/2000/svg" version="1.1" width="${f(width)}" height="${f(height)}" """)
            .append("""viewBox="0 0 ${f(width)} ${f(height)}" font-family="sans-serif">""").append("\n<style type=\"text/css\">\n")
        listOf("plot-title" to "plot_title", "axis-text" to "axis_text", "axis-title" to "axis_title", "legend-text" to "legend_text",
            "legend-title" to "legend_title", "strip-text" to "strip_text", "pie-text" to "plot_background",
        ).forEach { (cls, key) ->
            val color = if (cls == "pie-text") themeColor(key, "fill") ?: "#FFFFFF" else themeColor(key, "color")
            out.append(".$cls { fill: ${esc(color ?: if (cls == "plot-title") "#000000" else "#474747")}; }\n")
        }
        out.append("</style>\n")
        el("rect", "width" to width, "height" to height, "fill" to (themeColor("plot_background", "fill") ?: "#FFFFFF"))
        title?.let { text(PAD, PAD + 16, it, "plot-title", 16.0) }
        for (p in panels) {
            val x0 = left + p.col * (pw + gap)
            val y0 = top + strip + p.row * (ph + gap + strip)
            drawPanel(p, x0, y0, pw, ph, x, y, positional)
            if (axisText) axisLabels(x0, y0, pw, ph, x, y, p.row == nr - 1, p.col == 0)
            if (strip > 0 && p.row == 0) p.colLabel?.let { text(x0 + pw / 2, y0 - 6, it, "strip-text", FONT, "middle") }
            if (strips && p.col == nc - 1) p.rowLabel?.let { text(x0 + pw + 14, y0 + ph / 2, it, "strip-text", FONT, "middle", 90) }
        }
        if (xTitle.isNotEmpty()) text((left + right) / 2, bottom + (if (axisText) 33.0 else 15.0), xTitle, "axis-title", 12.0, "middle")
        if (yTitle.isNotEmpty()) text(PAD + 12, (top + bottom) / 2, yTitle, "axis-title", 12.0, "middle", -90)
        if (legend != null && legendAt != null) {
            val lx = if (bottomLegend) (width - legendAt.width) / 2 else right + 16
            val ly = if (bottomLegend) height - PAD - legendAt.height else (top + bottom - legendAt.height) / 2
            themeColor("legend_background", "fill")?.let { el("rect", "x" to lx - 4, "y" to ly - 4, "width" to legendAt.width + 8, "height" to legendAt.height + 8, "fill" to it) }
            text(lx, ly + 13, legend.first, "legend-title", 12.0)
            legend.second.zip(legendAt.offsets).forEach { (entry, at) -> legendEntry(lx + at.first, ly + at.second, entry, legend.third) }
        }
        return out.append("</svg>\n").toString()
    }

    private fun facetLevels(field: String) = layers.flatMap { it.data[field].orEmpty() }.filterNotNull().map(::label).distinct()

    private fun rowsFor(l: Layer, fx: String?, cl: String?, fy: String?, rl: String?) = (0 until l.size).filter { i ->
        fun matches(field: String?, level: String?) = field == null || field !in l.data || label(l.data.getValue(field).getOrNull(i)) == level
        matches(fx, cl) && matches(fy, rl)
    }

    private fun discreteLevels(aes: String): List<String>? {
        val values = layers.filter { it.geom != "pie" && !(aes == "x" && it.geom == "histogram") }.flatMap { it.column(aes) }.filterNotNull()
        return if (values.all { it is Number }) null else values.map(::label).distinct()
    }

    private fun axisTitle(aes: String): String =
        scales.firstOrNull { it["aesthetic"] == aes && it["name"] is String }?.get("name") as? String
            ?: layers.firstNotNullOfOrNull { it.mapping[aes] }
            ?: if (layers.any { it.geom == "histogram" || (it.geom == "bar" && (if (it.horizontal) "x" else "y") == aes) }) "count" else ""

    /** Title, (label, colour) entries and swatch kind of the colour legend. */
    private fun legend(): Triple<String, List<Pair<String, String>>, Char>? {
        val cs = colorScale ?: return null
        if ((theme["legend_position"] as? String)?.lowercase() == "none") return null
        val layer = layers.first { it.colorAes == cs.aes }
        val title = spec["guides"].strMap()[cs.aes].strMap()["title"] as? String ?: layer.mapping[cs.aes].orEmpty()
        // A continuous colour scale gets separate swatches at about four ticks, where Lets-Plot
        // shows a colour bar.
        val entries = if (cs.continuous) niceTicks(cs.lo, cs.hi, 4).map { (v, s) -> s to cs.color(v) } else cs.levels.map { it to cs.color(it) }
        return Triple(title, entries, if (layer.isFill) 'r' else if (layer.geom == "line") 'l' else 'p')
    }

    private class LegendLayout(val offsets: List<Pair<Double, Double>>, val width: Double, val height: Double)

    private fun layoutLegend(title: String, labels: List<String>, horizontal: Boolean): LegendLayout {
        if (!horizontal) {
            val w = max(textWidth(title, 12.0), labels.maxOfOrNull { textWidth(it, FONT) + 20 } ?: 0.0)
            return LegendLayout(labels.indices.map { 0.0 to 20.0 + it * 18 }, w, 20.0 + labels.size * 18)
        }
        val x0 = if (title.isEmpty()) 0.0 else textWidth(title, 12.0) + 12
        var x = x0
        var y = 0.0
        var w = x0
        val offsets = labels.map { label ->
            val ew = textWidth(label, FONT) + 30
            if (x > x0 && x + ew > width - 2 * PAD) { x = x0; y += 18 }
            (x to y).also { x += ew; w = max(w, x) }
        }
        return LegendLayout(offsets, w, y + 18)
    }

    private fun legendEntry(x: Double, y: Double, entry: Pair<String, String>, swatch: Char) {
        when (swatch) {
            'r' -> el("rect", "x" to x, "y" to y + 3, "width" to 12.0, "height" to 12.0, "fill" to entry.second)
            'l' -> el("line", "x1" to x, "y1" to y + 9, "x2" to x + 12, "y2" to y + 9, "stroke" to entry.second, "stroke-width" to 2.0)
            else -> el("circle", "cx" to x + 6, "cy" to y + 9, "r" to 5.0, "fill" to entry.second)
        }
        text(x + 18, y + 13, entry.first, "legend-text", FONT)
    }

    private fun marks(l: Layer, rows: List<Int>, x: Axis, y: Axis): List<Mark> = when (l.geom) {
        "bar" -> bars(l, rows, x, y)
        "histogram" -> histogram(l, rows)
        "line", "path", "area" -> lines(l, rows, x, y)
        "point", "tile" -> pointsOrTiles(l, rows, x, y)
        "pie" -> pie(l, rows)
        else -> emptyList<Mark>().also { messages += "Unsupported geom '${l.geom}' was not drawn" }
    }

    private fun color(l: Layer, i: Int): String {
        val cs = colorScale
        if (l.colorAes != null && cs != null) return cs.color(l.value(l.colorAes, i))
        return l.raw[if (l.isFill) "fill" else "color"] as? String
            ?: theme["geom"].strMap()[if (l.isFill) "brush" else "pen"] as? String ?: PALETTE[0]
    }

    private fun key(l: Layer, i: Int): String? = l.colorAes?.let { label(l.value(it, i)) }

    private fun ordered(keys: Collection<String?>) = keys.distinct().sortedBy { k -> colorScale?.levels?.indexOf(k) ?: 0 }

    private fun bars(l: Layer, rows: List<Int>, x: Axis, y: Axis): List<Mark> {
        val (posAes, valAes) = if (l.horizontal) "y" to "x" else "x" to "y"
        val axis = if (l.horizontal) y else x
        val sums = LinkedHashMap<Pair<Double, String?>, Double>()
        val colors = HashMap<String?, String>()
        for (i in rows) {
            val p = axis.pos(l.value(posAes, i)) ?: continue
            val v = if (valAes in l.mapping) num(l.value(valAes, i)) ?: continue else 1.0
            colors.getOrPut(key(l, i)) { color(l, i) }
            sums.merge(p to key(l, i), v, Double::plus)
        }
        return stack(sums, l.position, 0.9 * resolution(axis, sums.keys.map { it.first })) { p0, p1, v0, v1, k ->
            val pos = listOf(p0, p1)
            val vals = listOf(v0, v1)
            Mark('r', if (l.horizontal) vals else pos, if (l.horizontal) pos else vals, colors.getValue(k), l.alpha ?: 1.0)
        }
    }

    /** Bins x over the whole layer (so facets share bins) into about `bins` nice-width bins. */
    private fun histogram(l: Layer, rows: List<Int>): List<Mark> {
        val all = (0 until l.size).mapNotNull { num(l.value("x", it)) }
        if (all.isEmpty()) return emptyList()
        val (lo, hi) = all.min() to all.max()
        // Without a bins value this aims at 10 bins and rounds the width up to a 1, 2 or 5 step,
        // so the bin count can differ from the one asked for; Lets-Plot defaults to 30 bins.
        val step = if (hi > lo) niceStep((hi - lo) / (num(l.raw["bins"]) ?: 10.0), atLeast = true) else 1.0
        val start = floor(lo / step) * step
        val n = max(1, ceil((hi - start) / step - 1e-9).toInt())
        val sums = LinkedHashMap<Pair<Double, String?>, Double>()
        val colors = HashMap<String?, String>()
        for (i in rows) {
            val v = num(l.value("x", i)) ?: continue
            val bin = floor((v - start) / step).toInt().coerceIn(0, n - 1)
            colors.getOrPut(key(l, i)) { color(l, i) }
            val weight = if ("weight" in l.mapping) num(l.value("weight", i)) ?: 0.0 else 1.0
            sums.merge(start + (bin + 0.5) * step to key(l, i), weight, Double::plus)
        }
        return stack(sums, l.position, step) { p0, p1, v0, v1, k -> Mark('r', listOf(p0, p1), listOf(v0, v1), colors.getValue(k), l.alpha ?: 1.0) }
    }

    /** Places summed (position, group) values as stacked, filled, dodged or overlaid bars. */
    private fun stack(
        sums: Map<Pair<Double, String?>, Double>, position: String, width: Double,
        mark: (Double, Double, Double, Double, String?) -> Mark,
    ): List<Mark> {
        val groups = ordered(sums.keys.map { it.second })
        val totals = sums.entries.groupBy({ it.key.first }, { abs(it.value) }).mapValues { it.value.sum() }
        val up = HashMap<Double, Double>()
        val down = HashMap<Double, Double>()
        return groups.flatMapIndexed { gi, g ->
            sums.filterKeys { it.second == g }.map { (k, raw) ->
                val p = k.first
                val v = if (position == "fill") raw / (totals[p]?.takeIf { it > 0 } ?: 1.0) else raw
                when (position) {
                    "dodge" -> (p - width / 2 + gi * width / groups.size).let { s -> mark(s, s + width / groups.size, 0.0, v, g) }
                    "stack", "fill" -> {
                        val side = if (v >= 0) up else down
                        val base = side[p] ?: 0.0
                        side[p] = base + v
                        mark(p - width / 2, p + width / 2, base, base + v, g)
                    }
                    else -> mark(p - width / 2, p + width / 2, 0.0, v, g)
                }
            }
        }
    }

    private fun lines(l: Layer, rows: List<Int>, x: Axis, y: Axis): List<Mark> {
        val area = l.geom == "area"
        val stacked = area && (l.position == "stack" || l.position == "fill")
        val groups = rows.groupBy { key(l, it) }
        val points = ordered(groups.keys).map { k ->
            groups.getValue(k).mapNotNull { i -> x.pos(l.value("x", i))?.let { px -> y.pos(l.value("y", i))?.let { Triple(px, it, i) } } }
                .sortedBy { it.first }
        }.filter { it.isNotEmpty() }
        val totals = points.flatten().groupBy({ it.first }, { abs(it.second) }).mapValues { it.value.sum() }
        val base = HashMap<Double, Double>()
        return points.map { pts ->
            val c = color(l, pts.first().third)
            val xs = pts.map { it.first }
            if (!area) return@map Mark('l', xs, pts.map { it.second }, c, l.alpha ?: 1.0)
            val bottoms = pts.map { if (stacked) base[it.first] ?: 0.0 else 0.0 }
            val tops = pts.mapIndexed { j, p -> bottoms[j] + if (l.position == "fill") p.second / (totals[p.first]?.takeIf { it > 0 } ?: 1.0) else p.second }
            if (stacked) xs.forEachIndexed { j, px -> base[px] = tops[j] }
            Mark('a', xs + xs.reversed(), tops + bottoms.reversed(), c, l.alpha ?: if (stacked || points.size == 1) 1.0 else 0.6)
        }
    }

    private fun pointsOrTiles(l: Layer, rows: List<Int>, x: Axis, y: Axis): List<Mark> {
        val size = scaler(l, "size", 2.5, 9.0)
        val alpha = scaler(l, "alpha", 0.25, 1.0)
        val shapes = l.column("shape").map(::label).distinct()
        val w = resolution(x, rows.mapNotNull { x.pos(l.value("x", it)) }) / 2
        val h = resolution(y, rows.mapNotNull { y.pos(l.value("y", it)) }) / 2
        return rows.mapNotNull { i ->
            val px = x.pos(l.value("x", i)) ?: return@mapNotNull null
            val py = y.pos(l.value("y", i)) ?: return@mapNotNull null
            val a = alpha?.invoke(i) ?: l.alpha ?: 1.0
            if (l.geom == "tile") return@mapNotNull Mark('r', listOf(px - w, px + w), listOf(py - h, py + h), color(l, i), a)
            // Only four point shapes exist here and shape levels cycle through them, while
            // Lets-Plot offers many more shapes.
            val shape = if (shapes.isEmpty()) 0 else shapes.indexOf(label(l.value("shape", i))) % 4
            Mark('p', listOf(px), listOf(py), color(l, i), a, size?.invoke(i) ?: 3.5, shape)
        }
    }

    private fun pie(l: Layer, rows: List<Int>): List<Mark> {
        val sums = LinkedHashMap<String?, Double>()
        val first = HashMap<String?, Int>()
        for (i in rows) {
            val v = if ("slice" in l.mapping) num(l.value("slice", i)) ?: continue else 1.0
            first.putIfAbsent(key(l, i), i)
            sums.merge(key(l, i), abs(v), Double::plus)
        }
        val total = sums.values.sum().takeIf { it > 0 } ?: return emptyList()
        val hole = (num(l.raw["hole"]) ?: 0.0).coerceIn(0.0, 0.9)
        var acc = 0.0
        return ordered(sums.keys).map { k ->
            val i = first.getValue(k)
            val f0 = acc.also { acc += sums.getValue(k) / total }
            Mark('s', listOf(f0, acc), listOf(hole), color(l, i), l.alpha ?: 1.0, label = l.value("label", i)?.let(::label))
        }
    }

    /** Maps an aesthetic's column onto from..to: linearly for numbers, by level index otherwise. */
    private fun scaler(l: Layer, aes: String, from: Double, to: Double): ((Int) -> Double)? {
        val col = l.column(aes).takeIf { c -> c.any { it != null } } ?: return null
        val nums = col.mapNotNull(::num)
        if (nums.size == col.count { it != null }) {
            val lo = nums.min()
            val span = nums.max() - lo
            return { i -> num(col.getOrNull(i))?.let { from + (to - from) * (if (span > 0) (it - lo) / span else 0.5) } ?: from }
        }
        val levels = col.map(::label).distinct()
        return { i -> from + (to - from) * (if (levels.size > 1) levels.indexOf(label(col.getOrNull(i))).toDouble() / (levels.size - 1) else 0.5) }
    }

    private fun resolution(axis: Axis, positions: List<Double>): Double =
        if (axis.levels != null) 1.0 else positions.distinct().sorted().zipWithNext { a, b -> b - a }.minOrNull() ?: 1.0

    private fun drawPanel(p: Panel, x0: Double, y0: Double, w: Double, h: Double, xa: Axis, ya: Axis, positional: Boolean) {
        themeColor("panel_background", "fill")?.let { el("rect", "x" to x0, "y" to y0, "width" to w, "height" to h, "fill" to it) }
        val sx = { v: Double -> x0 + xa.t(v) * w }
        val sy = { v: Double -> if (ya.levels != null) y0 + ya.t(v) * h else y0 + h - ya.t(v) * h }
        if (positional && !blank("panel_grid")) {
            val grid = themeColor("panel_grid", "color") ?: "#E9E9E9"
            if (ya.levels == null) ya.ticks(5).forEach { line(x0, sy(it.first), x0 + w, sy(it.first), grid) }
            if (xa.levels == null) xa.ticks(xTickCount(w)).forEach { line(sx(it.first), y0, sx(it.first), y0 + h, grid) }
        }
        val (cx, cy, r) = Triple(x0 + w / 2, y0 + h / 2, 0.45 * min(w, h))
        for (m in p.marks) {
            val paint = arrayOf<Pair<String, Any?>>("fill" to m.color, "fill-opacity" to m.alpha.takeIf { it < 1 })
            fun points() = m.xs.indices.joinToString(" ") { "${f(sx(m.xs[it]))},${f(sy(m.ys[it]))}" }
            when (m.kind) {
                'r' -> {
                    val (ax, bx, ay, by) = listOf(sx(m.xs[0]), sx(m.xs[1]), sy(m.ys[0]), sy(m.ys[1]))
                    el("rect", "x" to min(ax, bx), "y" to min(ay, by), "width" to abs(bx - ax), "height" to abs(by - ay), *paint)
                }
                'l' -> el("polyline", "points" to points(), "fill" to "none", "stroke" to m.color, "stroke-width" to 2.0,
                    "stroke-linejoin" to "round", "stroke-opacity" to m.alpha.takeIf { it < 1 })
                'a' -> el("polygon", "points" to points(), *paint, "stroke" to m.color)
                'p' -> pointShape(sx(m.xs[0]), sy(m.ys[0]), m.size, m.shape, paint)
                's' -> el("path", "d" to slicePath(cx, cy, r, r * m.ys[0], m.xs[0], m.xs[1]), *paint, "fill-rule" to "evenodd",
                    "stroke" to (themeColor("plot_background", "fill") ?: "#FFFFFF"))
            }
            if (m.kind == 's' && m.label != null) {
                val a = -PI / 2 + PI * (m.xs[0] + m.xs[1])
                val mid = r * (1 + m.ys[0]) / 2
                text(cx + mid * cos(a), cy + mid * sin(a) + 4, m.label, "pie-text", FONT, "middle")
            }
        }
        if (positional && !blank("axis_line")) line(x0, y0 + h, x0 + w, y0 + h, themeColor("axis_line", "color") ?: "#474747")
        if (positional && !blank("axis_ticks")) {
            xa.ticks(xTickCount(w)).forEach { line(sx(it.first), y0 + h, sx(it.first), y0 + h + 4, themeColor("axis_ticks", "color") ?: "#474747") }
        }
    }

    private fun axisLabels(x0: Double, y0: Double, w: Double, h: Double, xa: Axis, ya: Axis, showX: Boolean, showY: Boolean) {
        if (showX) {
            val ticks = xa.ticks(xTickCount(w))
            val widest = ticks.maxOfOrNull { textWidth(it.second, FONT) } ?: 0.0
            val every = if (xa.levels != null) max(1, ceil((widest + 8) / (w / max(1, ticks.size))).toInt()) else 1
            ticks.filterIndexed { i, _ -> i % every == 0 }.forEach { (v, s) -> text(x0 + xa.t(v) * w, y0 + h + 16, s, "axis-text", FONT, "middle") }
        }
        if (showY) ya.ticks(5).forEach { (v, s) ->
            text(x0 - 6, (if (ya.levels != null) y0 + ya.t(v) * h else y0 + h - ya.t(v) * h) + 4, s, "axis-text", FONT, "end")
        }
    }

    private fun xTickCount(w: Double) = max(3, (w / 80).toInt())

    /** Shapes by index: circle, square, triangle, diamond. */
    private fun pointShape(x: Double, y: Double, r: Double, shape: Int, paint: Array<Pair<String, Any?>>) {
        fun polygon(vararg pts: Double) =
            el("polygon", "points" to pts.toList().chunked(2).joinToString(" ") { "${f(x + it[0])},${f(y + it[1])}" }, *paint)
        when (shape) {
            1 -> el("rect", "x" to x - r, "y" to y - r, "width" to 2 * r, "height" to 2 * r, *paint)
            2 -> polygon(0.0, -r * 1.2, r * 1.1, r * 0.7, -r * 1.1, r * 0.7)
            3 -> polygon(0.0, -r * 1.3, r * 1.3, 0.0, 0.0, r * 1.3, -r * 1.3, 0.0)
            else -> el("circle", "cx" to x, "cy" to y, "r" to r, *paint)
        }
    }

    /** A pie or donut slice from fraction [f0] to [f1], clockwise from 12 o'clock. */
    private fun slicePath(cx: Double, cy: Double, r: Double, ri: Double, f0: Double, f1: Double): String {
        fun pt(radius: Double, frac: Double) = "${f(cx + radius * cos(-PI / 2 + 2 * PI * frac))} ${f(cy + radius * sin(-PI / 2 + 2 * PI * frac))}"
        fun circle(radius: Double) = "M ${f(cx + radius)} ${f(cy)} A ${f(radius)} ${f(radius)} 0 1 1 ${f(cx - radius)} ${f(cy)} " +
            "A ${f(radius)} ${f(radius)} 0 1 1 ${f(cx + radius)} ${f(cy)} Z"
        if (f1 - f0 > 0.9999) return circle(r) + if (ri > 0) " " + circle(ri) else ""
        val large = if (f1 - f0 > 0.5) 1 else 0
        val outer = "M ${pt(r, f0)} A ${f(r)} ${f(r)} 0 $large 1 ${pt(r, f1)}"
        return if (ri > 0) "$outer L ${pt(ri, f1)} A ${f(ri)} ${f(ri)} 0 $large 0 ${pt(ri, f0)} Z" else "$outer L ${f(cx)} ${f(cy)} Z"
    }

    private fun blank(key: String) = theme[key].strMap()["blank"] == true

    private fun themeColor(key: String, prop: String): String? = paint(theme[key].strMap()[prop] as? String)

    private fun line(x1: Double, y1: Double, x2: Double, y2: Double, stroke: String) =
        el("line", "x1" to x1, "y1" to y1, "x2" to x2, "y2" to y2, "stroke" to stroke)

    private fun text(x: Double, y: Double, s: String, cls: String, size: Double, anchor: String? = null, rotate: Int = 0) =
        el("text", "x" to x, "y" to y, "class" to cls, "font-size" to size, "text-anchor" to anchor,
            "transform" to if (rotate != 0) "rotate($rotate ${f(x)} ${f(y)})" else null, content = s)

    /** Appends an element; null attributes are left out, doubles are rounded and strings escaped. */
    private fun el(tag: String, vararg attrs: Pair<String, Any?>, content: String? = null) {
        out.append('<').append(tag)
        for ((k, v) in attrs) if (v != null) out.append(' ').append(k).append("=\"").append(if (v is Double) f(v) else esc(v.toString())).append('"')
        if (content == null) out.append("/>\n") else out.append('>').append(esc(content)).append("</").append(tag).append(">\n")
    }
}

private fun Any?.strMap(): Map<String, Any?> = (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()

private fun num(v: Any?): Double? = (v as? Number)?.toDouble()?.takeIf { it.isFinite() }

private fun label(v: Any?): String = when (v) {
    null -> ""
    is Double, is Float -> v.toDouble().let { if (it == Math.rint(it) && abs(it) < 1e15) it.toLong().toString() else v.toString() }
    else -> v.toString()
}

private fun paint(color: String?): String? = if (color.equals("transparent", ignoreCase = true)) "none" else color

private fun f(d: Double) = String.format(Locale.ROOT, "%.2f", d)

private fun textWidth(s: String, size: Double) = s.length * size * 0.6

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun gradient(t: Double): String {
    val (low, high) = 0xDCEBF7 to 0x08457E
    fun channel(shift: Int) = ((low shr shift and 255) + ((high shr shift and 255) - (low shr shift and 255)) * t.coerceIn(0.0, 1.0)).roundToInt()
    return String.format("#%02X%02X%02X", channel(16), channel(8), channel(0))
}

/** 1, 2 or 5 times a power of ten near [raw], or never below it when [atLeast]. */
private fun niceStep(raw: Double, atLeast: Boolean = false): Double {
    if (!(raw > 0)) return 1.0
    val magnitude = 10.0.pow(floor(log10(raw)))
    val limits = if (atLeast) listOf(1.0, 2.0, 5.0) else listOf(1.5, 3.0, 7.0)
    return magnitude * (listOf(1.0, 2.0, 5.0).zip(limits).firstOrNull { raw / magnitude <= it.second }?.first ?: 10.0)
}

private fun niceTicks(lo: Double, hi: Double, target: Int): List<Pair<Double, String>> {
    if (!(hi > lo)) return listOf(lo to label(lo))
    val step = niceStep((hi - lo) / target)
    val decimals = (0..10).firstOrNull { d -> (step * 10.0.pow(d)).let { abs(it - it.roundToLong()) < 1e-6 } } ?: 10
    return generateSequence(ceil(lo / step - 1e-9)) { it + 1 }.map { it * step + 0.0 }.takeWhile { it <= hi + step * 1e-9 }
        .map { it to String.format(Locale.ROOT, "%.${decimals}f", it) }.toList()
}
