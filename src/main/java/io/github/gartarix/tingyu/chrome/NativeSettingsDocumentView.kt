/*
 * Renders a settings document as one canvas of paints plus composed controls, with all geometry in
 * dp that is multiplied by screen density for drawing. Each scrollable area has one float scroll
 * state, shared by the canvas, the tap trace, the area boxes and the control layout. The canvas
 * clips each paint to its area and shifts it by that area's scroll. Live paints are cut out as
 * transparent holes. Scroll positions and taps are reported back through the action callback.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Trace
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.ScrollAxisRange
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.scrollBy
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.verticalScrollAxisRange
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun NativeSettingsDocumentView(document: NativeSettingsDocument, modifier: Modifier, action:(String,String,Double)->Unit) {
    // Document coordinates are dp, so positions are multiplied by this to get pixels and pointer
    // pixels are divided by it.
    val scale = LocalDensity.current.density
    // Each state is keyed by area id and seeded from the area's offset once, so a later change to
    // the offset in the document does not reset a remembered scroll.
    val scrolls = document.areas.associate { it.id to key(it.id) { remember { mutableFloatStateOf(it.offset.toFloat()) } } }
    // Drawings are reused across paint list changes as long as the paint itself is unchanged.
    val cache = remember { mutableMapOf<SettingPaint,SettingsDrawing>() }
    // Paints equal to one from the previous list keep their existing drawing, and the cache is
    // then rebuilt from the current list only, so drawings for removed paints are dropped.
    val drawings = remember(document.paints) { Trace.beginSection("settings-drawings"); try { document.paints.map { cache[it] ?: SettingsDrawing(it) }.also { cache.clear(); it.forEach { d -> cache[d.node] = d } } } finally { Trace.endSection() } }
    val images = document.paints.filter { it.kind == "image" }.associate { it.image to rememberAsyncImagePainter(pageImage(it.image)) }
    // Live paints erase pixels with CLEAR, so the canvas is drawn into an offscreen layer and the
    // erasure stays within this layer.
    val holes = remember(document.paints) { document.paints.any { it.kind == "live" } }
    val clear = remember { Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) } }
    // Effects and gesture handlers that outlive a recomposition read this state, so they call the
    // newest callback.
    val current = rememberUpdatedState(action)
    val identity = LocalSettingsTraceIdentity.current
    // Watches the Initial pass without consuming anything, so children still get the press. Only
    // the first newly pressed pointer is traced, and the hit result is logged, not dispatched.
    Box(modifier.clipToBounds().pointerInput(document, identity) { awaitPointerEventScope { while (true) awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.pressed && !it.previousPressed }?.let { d -> val x=d.position.x/scale; val y=d.position.y/scale; val hit=hit(document,scrolls,x,y); settingsTrace("touch-hit", "x" to x, "y" to y, "control" to hit?.id, "disabled" to hit?.disabled, "route" to identity.route, "session" to identity.session, "key" to identity.key, "navigation" to identity.navigation) } } }) {
        Canvas(Modifier.fillMaxSize().then(if(holes) Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen } else Modifier)) {
            drawings.forEach { drawing ->
                val p=drawing.node; val area=document.areas.firstOrNull{it.id==p.area}; val o=offset(scrolls,p.area)
                // Skips paints that lie wholly above or below their area after scrolling. For
                // example, with area y=100 and h=200, a paint at y=500 with h=40 and offset 150
                // starts at 350, past 300, so it is not drawn. A paint with no matching area is
                // always drawn. The area clip comes before the scroll translate, and the paint's
                // own clip comes after it.
                if(area==null||!(p.rect.y-o+p.rect.h<area.rect.y||p.rect.y-o>area.rect.y+area.rect.h)){val c=drawContext.canvas.nativeCanvas; c.save(); c.scale(scale,scale); area?.let{c.clipRect(it.rect.x,it.rect.y,it.rect.x+it.rect.w,it.rect.y+it.rect.h)}; c.translate(0f,-o); p.clip?.let{r->c.clipRect(r.x,r.y,r.x+r.w,r.y+r.h)}
                    if(p.kind=="live") {
                        if (identity.liveEnabled) c.drawRoundRect(p.rect.x,p.rect.y,p.rect.x+p.rect.w,p.rect.y+p.rect.h,p.radius,p.radius,clear)
                    }
                    else if(p.kind=="image"){ c.translate(p.rect.x,p.rect.y); c.clipPath(Path().apply{addRoundRect(0f,0f,p.rect.w,p.rect.h,p.radius,p.radius,Path.Direction.CW)}); images[p.image]?.apply{draw(Size(p.rect.w,p.rect.h),alpha=p.opacity)} }
                    else drawing.draw(c); c.restore() }
            }
        }
        // Clamps the scroll to 0..(contentHeight−height) when either size changes. Drag deltas are
        // pixels: with max 500, v=490 and d=−30 at scale 2, the value becomes 505, is clamped to
        // 500, and −20 px is reported as consumed.
        document.areas.forEach { area -> key(area.id) { val v=scrolls.getValue(area.id); LaunchedEffect(area.contentHeight,area.rect.h){ v.floatValue=v.floatValue.coerceIn(0f,(area.contentHeight-area.rect.h).coerceAtLeast(0f)) }; val state=rememberUpdatedState(area); val scroll=rememberScrollableState{ d->val old=v.floatValue; v.floatValue=(old-d/scale).coerceIn(0f,(state.value.contentHeight-state.value.rect.h).coerceAtLeast(0f)); (old-v.floatValue)*scale }; Box(Modifier.offset(area.rect.x.dp,area.rect.y.dp).size(area.rect.w.dp,area.rect.h.dp).clipToBounds().scrollable(scroll,Orientation.Vertical).semantics(false){verticalScrollAxisRange=ScrollAxisRange({v.floatValue},{(state.value.contentHeight-state.value.rect.h).coerceAtLeast(0f)},false); scrollBy{_,dy->v.floatValue=(v.floatValue+dy/scale).coerceIn(0f,(state.value.contentHeight-state.value.rect.h).coerceAtLeast(0f)); true}}) { Controls(document, identity, current, scale, scrolls, area) }
            // Reports the position once scrolling has been still for 120 ms. Areas containing live
            // paints also report every change immediately with "live" as the second argument.
            LaunchedEffect(area.id){ snapshotFlow{v.floatValue}.distinctUntilChanged().debounce(120L).collect{current.value("scroll:${area.id}", "", it.toDouble())} }; if(document.paints.any{it.kind=="live"&&it.area==area.id}) LaunchedEffect(area.id,"live"){snapshotFlow{v.floatValue}.distinctUntilChanged().collect{current.value("scroll:${area.id}","live",it.toDouble())}} } }
        // Controls with an empty area id are placed once more at top level, outside any scrolling
        // box.
        Controls(document, identity, current, scale, scrolls, null) }
}
/**
 * An empty id or an unknown area counts as unscrolled.
 */
private fun offset(scrolls:Map<String,MutableFloatState>,areaId:String)=if(areaId.isEmpty())0f else scrolls[areaId]?.floatValue?:0f
/**
 * Searches in reverse so the last declared control wins. A control whose area is missing skips the
 * area bounds check, and y is moved into content coordinates by adding the scroll.
 */
private fun hit(document: NativeSettingsDocument,scrolls:Map<String,MutableFloatState>,x:Float,y:Float)=document.controls.asReversed().firstOrNull{c->(document.areas.firstOrNull{it.id==c.area}?.rect?.contains(x,y)?:true)&&c.rect.contains(x,y+offset(scrolls,c.area))}
/**
 * Offsets are relative to the area's box, which is already placed at the area's origin, so the
 * area's x and y are subtracted.
 */
@Composable private fun Controls(document: NativeSettingsDocument, identity: SettingsTraceIdentity, action:State<(String,String,Double)->Unit>, scale:Float, scrolls:Map<String,MutableFloatState>, area:SettingArea?) { val prefix=area?.id ?: ""
    // Places a tap target over each live hole and sends the tap back in document dp as JSON. The
    // detector restarts whenever the rect or the scrolled y changes.
    document.paints.filter { identity.liveEnabled && it.kind == "live" && it.area == prefix }.forEach { p -> val x=p.rect.x; val y=p.rect.y-offset(scrolls,prefix); Box(Modifier.offset((x-(area?.rect?.x ?: 0f)).dp,(y-(area?.rect?.y ?: 0f)).dp).size(p.rect.w.dp,p.rect.h.dp).pointerInput(p.rect,y){ detectTapGestures{o -> action.value("liveTap","{\"x\":${x+o.x/scale},\"y\":${y+o.y/scale}}",0.0)} }) }
    // Controls scrolled fully outside their area are not composed.
    document.controls.filter{it.area==prefix}.forEach { c -> key(c.id) { val y=c.rect.y-offset(scrolls,prefix); if(area==null||y+c.rect.h>area.rect.y&&y<area.rect.y+area.rect.h){ val m=Modifier.offset((c.rect.x-(area?.rect?.x ?: 0f)).dp,(y-(area?.rect?.y ?: 0f)).dp).size(c.rect.w.dp,c.rect.h.dp)
        // Click controls get a clickable box; only checkbox, radio and color inputs also draw a native control inside it.
        if(c.kind=="click"){Box(m.chromeClickable(!c.disabled,Role.Button,6.dp,onClick = {action.value(c.id,"",0.0)}).semantics(false){if(!c.label.isNullOrBlank()) contentDescription=c.label}){ if(c.inputType in setOf("checkbox","radio","color")) NativeSettingsControl(c,Modifier.fillMaxSize(),action.value) }}
        else NativeSettingsControl(c,m.semantics(false){if(!c.label.isNullOrBlank()) contentDescription=c.label},action.value)} } }
}
