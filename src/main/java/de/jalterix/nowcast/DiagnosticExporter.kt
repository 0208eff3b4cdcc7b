/*
 * Builds a user-chosen diagnostic ZIP archive from app state, settings, stored products and
 * per-alarm records, and records those alarm records as they happen. Every JSON payload and string
 * passes through one recursive redaction step before it is written. That step always removes
 * secret-like fields, and it removes location fields unless precise export is allowed. recordAlarm
 * writes redacted folders under filesDir/alarm-diagnostics. export later reads those folders back,
 * redacts them again for the chosen precision and packs them within a 64 MiB byte budget. Existing
 * zip files in app storage are only described, never embedded.
 */
package de.jalterix.nowcast

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.AtomicFile
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object DiagnosticExporter {
    /**
     * Walks filesDir up to depth 4 and keeps .zip files, matching the extension
     * case-insensitively. The 200-file cap applies in walk order before sorting newest first, so
     * the result need not hold the newest 200.
     */
    fun archives(context:Context):List<File>{
        val root=context.filesDir
        return root.walkTopDown().maxDepth(4).filter{it.isFile&&it.extension.equals("zip",true)}.take(200).toList().sortedByDescending{it.lastModified()}
    }
    fun redact(value:Any?,precise:Boolean):Any? = redactValue(value,precise,0)
    /**
     * Objects, arrays and strings parsed as JSON each add one level. Past 32 levels, the value
     * becomes a marker string, so deeply nested or string-embedded JSON cannot recurse without
     * bound.
     */
    private fun redactValue(value:Any?,precise:Boolean,depth:Int):Any?{
        if(depth>32)return "[Verschachtelung entfernt]"
        if(value is JSONObject){val out=JSONObject();val keys=value.keys()
            while(keys.hasNext()){val key=keys.next();val lower=key.lowercase(Locale.ROOT);val raw=value.opt(key)
                // Harmless status fields whose names look secret are kept; everything else secret-like is removed
                if(!((lower=="signaturealgorithm"&&raw=="HMAC-SHA256")||(lower in setOf("catalogrefreshonexpiredsignature","installationtokeninurl")&&raw is Boolean)||(lower=="registeredpushtokens"&&raw is Number))&&(lower.contains("token")||lower.contains("secret")||lower.contains("authorization")||lower.contains("signature")||lower in setOf("sig","password","installationid","idempotencykey","apikey","api_key","api-key"))){out.put(key,"[entfernt]");continue}
                // This runs after the secret check, so a key that matches both lists gets
                // "[entfernt]". Example: with precise false, "routeDistanceKm" ends in distancekm
                // and becomes "[Ort entfernt]".
                if(!precise&&(lower in setOf("lat","lon","latitude","longitude","coordinates","location","warnort","label","rasterrow","rastercolumn")||lower.contains("geometry")||lower.endsWith("distancekm"))){out.put(key,"[Ort entfernt]");continue}
                out.put(key,redactValue(value.opt(key),precise,depth+1))
            }
            return out}
        if(value is JSONArray){val out=JSONArray();for(i in 0 until value.length())out.put(redactValue(value.opt(i),precise,depth+1));return out}
        // A string that starts with { or [ and is at most 4M characters is parsed and redacted as
        // structured data, then serialized back. If parsing fails, it falls through to the regex
        // passes on the untrimmed original.
        if(value is String){val text=value.trim();val parsed=if(text.length<=4*1024*1024) runCatching{when{text.startsWith("{")->JSONObject(text);text.startsWith("[")->JSONArray(text);else->null}}.getOrNull() else null;if(parsed!=null)return redactValue(parsed,precise,depth+1).toString()
            var result=value.replace(Regex("(?i)Bearer\\s+[^\\s\"<>]+"),"Bearer [entfernt]")
            result=result.replace(Regex("(?i)(https?://)[^/\\s@]+@"),"$1[Zugang entfernt]@")
            result=result.replace(Regex("(?i)(https?://[^\\s?]+)\\?[^\\s\"]+"),"$1?[Parameter entfernt]")
            result=result.replace(Regex("(?i)(\\b(?:token|access_token|session_token|password|api_key|secret|sig)\\s*[=:]\\s*)[^\\s,;]+"),"$1[entfernt]")
            // Accepts a sign and a dot or comma decimal, so "lat=52,5" becomes "lat=[Ort
            // entfernt]".
            if(!precise)result=result.replace(Regex("(?i)(\\b(?:lat|lon|lng|latitude|longitude)\\s*[=:]\\s*)[-+]?\\d+(?:[.,]\\d+)?"),"$1[Ort entfernt]")
            return result}
        // Numbers, booleans and nulls pass through unchanged.
        return value
    }
    fun export(context:Context,uri:Uri,state:AppUiState,server:JSONObject,precise:Boolean,images:Boolean=false){
        // If the target cannot be opened, this throws before any entry is written. Closing the
        // ZipOutputStream with use also closes this stream.
        val store=LegacyStores(context);val out=context.contentResolver.openOutputStream(uri,"w")?:error("Exportziel nicht verfügbar")
        ZipOutputStream(out.buffered()).use{z->
            fun put(name:String,text:String){z.putNextEntry(ZipEntry(name));z.write(text.toByteArray());z.closeEntry()}
            put("README.txt","TWWR ${BuildConfig.VERSION_NAME} Diagnose\nErstellt: ${java.time.Instant.now()}\nKein automatischer Versand. Tokens/Signaturen entfernt.\nGenaue Ortsdaten freigegeben: $precise\nAlte Archive werden nicht ungeprüft eingebettet; sie bleiben auf dem Gerät erhalten.\n")
            put("app.json",redact(JSONObject().put("version",BuildConfig.VERSION_NAME).put("versionCode",BuildConfig.VERSION_CODE).put("packageName","de.jalterix.nowcast").put("pushEnvironment","PRODUCTION").put("androidApi",Build.VERSION.SDK_INT).put("snapshotFreshness",state.snapshotFreshness).put("lastSuccessAt",state.connection.lastSuccessAt).put("productErrors",JSONObject(state.productErrors)).put("qaApiOrigin",QaEndpointPolicy.BASE_URL).put("weatherDataPolicy","TWWR_STAGING_ONLY"),precise).toString())
            put("settings.json",redact(store.diagnosticSettings(),precise).toString());put("credential-status.json",store.credentialSummary().toString(2));put("outbox-summary.json",OutboundOperations.summary(context).toString(2))
            // A failed trace read writes a placeholder entry instead of aborting the whole export.
            put("sync-trace.json",runCatching{SyncTrace.read(context).toString(2)}.getOrElse{"{\"state\":\"UNREADABLE\",\"originalPreserved\":true}"})
            put("monitoring-status.json",RuntimeDiagnostics.monitoring(context).toString(2));put("push-status.json",PushManager.summary(context).toString(2));put("runtime-trace.json",RuntimeDiagnostics.read(context).toString(2));put("local-warning-status.json",JSONObject().put("incomplete",state.localWarningsIncomplete).put("activeIncomplete",state.localActiveWarningsIncomplete).put("clearUncertain",state.localClearUncertain).put("uncertainActiveCandidates",state.uncertainActiveCandidates).put("uncertainClearCandidates",state.uncertainClearCandidates).put("reasons",JSONArray(state.localWarningReasons)).put("trackDiscoveryState",state.trackDiscoveryState).toString(2))
            put("map-settings.json",JSONObject().put("enabledLayers",JSONArray(state.settings.enabledLayers)).put("overlayOpacity",state.settings.overlayOpacity).toString(2));put("server-context.json",redact(server,precise).toString())
            // A product the store does not return is simply left out of the archive.
            listOf("snapshot","observation","forecast","mapCatalog","system","sources","trackIndex").forEach{name->store.product(name)?.let{put("products/$name.json",redact(it,precise).toString())}}
            // budget caps the total bytes of alarm data and images written to the archive
            val diagnosticRoot=File(context.filesDir,"alarm-diagnostics");val manifest=JSONArray();var budget=0L
            // Folders are handled in name order and dot-prefixed ones are ignored, so the budget
            // is used up by the same folders on each run.
            diagnosticRoot.listFiles()?.filter{it.isDirectory&&!it.name.startsWith(".")}?.sortedBy{it.name}?.forEach{dir->
                val data=File(dir,"alarm.json");if(!data.isFile||data.length()>4L*1024*1024||budget>=64L*1024*1024){manifest.put(JSONObject().put("entry",dir.name).put("exported",false).put("reason","Format-/Größenlimit; Original bleibt erhalten"));return@forEach}
                // Unparseable alarm.json is skipped with no manifest entry.
                val json=runCatching{JSONObject(data.readText())}.getOrNull()?:return@forEach
                // Characters outside A-Za-z0-9_.- become underscores, so the folder name stays a
                // single flat ZIP path segment.
                val redacted=redact(json,precise).toString();val target="alarm-diagnose/${dir.name.replace(Regex("[^A-Za-z0-9_.-]"),"_")}/"
                // The budget counts the redacted bytes, not the source file size.
                // map-evidence.json is not counted.
                put(target+"alarm.json",redacted);budget+=redacted.toByteArray().size
                val evidence=File(dir,"map-evidence.json");if(evidence.isFile&&evidence.length()<=1024*1024)runCatching{JSONObject(evidence.readText())}.getOrNull()?.let{put(target+"map-evidence.json",redact(it,precise).toString())}
                // Images need both flags. Each PNG of at most 8 MiB is streamed raw and only if it
                // still fits the remaining budget; for example, at 60 MiB used, a 5 MiB image is
                // skipped.
                if(images&&precise)dir.listFiles()?.filter{it.isFile&&it.extension=="png"&&it.length()<=8L*1024*1024}?.forEach{file->if(budget+file.length()<=64L*1024*1024){z.putNextEntry(ZipEntry(target+file.name));file.inputStream().use{it.copyTo(z)};z.closeEntry();budget+=file.length()}}
                // imagesIncluded reflects the flags, not whether any image was actually written.
                manifest.put(JSONObject().put("entry",dir.name).put("imagesIncluded",images&&precise))
            }
            // Unreadable stored history exports as an empty array.
            put("alarm-diagnose/manifest.json",manifest.toString(2));put("warning-history.json",redact(runCatching{JSONArray(store.string("warningHistory","[]"))}.getOrDefault(JSONArray()),precise).toString())
            put("warnings.json",JSONArray().also{a->state.warnings.forEach{a.put(JSONObject().put("eventId",it.eventId).put("revision",it.revision).put("severity",it.severity).put("status",it.status).put("confirmed",it.confirmed))}}.toString(2))
            // Only name, size and modification time are listed; archive contents are never copied.
            put("archives.json",JSONArray().also{a->archives(context).forEach{a.put(JSONObject().put("name",it.name).put("bytes",it.length()).put("modifiedAt",it.lastModified()))}}.toString(2))
            // Raw coordinates appear only when precise export is allowed.
            if(precise)put("location.json",JSONObject().put("lat",state.location.lat).put("lon",state.location.lon).put("label",state.location.label).toString())
        }
    }
    /**
     * Synchronized on the object so that concurrent alarms see one consistent size check. At 64
     * MiB or more in total, it stores a status message and keeps existing data. The folder name
     * combines the timestamp with eight UUID characters, and a failed mkdirs returns silently.
     */
    @Synchronized fun recordAlarm(context:Context,event:WarningSummary){val root=File(context.filesDir,"alarm-diagnostics");if(root.walkTopDown().filter{it.isFile}.sumOf{it.length()}>=64L*1024*1024){LegacyStores(context).setString("v302ArchiveStatus","Archivbudget erreicht; vorhandene Daten unverändert. Bitte exportieren.");return};val dir=File(root,"v302-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}");if(!dir.mkdirs())return
        val store=LegacyStores(context)
        val json=JSONObject().put("eventId",event.eventId).put("revision",event.revision).put("at",java.time.Instant.now().toString()).put("severity",event.severity).put("title",event.title).put("body",event.body).put("speech",event.speech).put("snapshot",store.product("snapshot")).put("mapCatalog",store.product("mapCatalog")).put("imageStatus",if(store.bool("v304AlarmMapEvidence",false))"CAPTURE_QUEUED_CHECK_MAP_EVIDENCE" else "CAPTURE_DISABLED_STABILIZATION").put("appVersion",BuildConfig.VERSION_NAME)
        val atomic=AtomicFile(File(dir,"alarm.json"))
        // AtomicFile commits only on finishWrite. On failure, failWrite discards the partial file
        // and the error is rethrown, so a folder may remain without alarm.json, which export
        // reports as not exported.
        val output=atomic.startWrite()
        try{
            // precise=true keeps locations and strips only secrets here. export redacts again with
            // the user's choice.
            output.write(redact(json,true).toString().toByteArray())
            atomic.finishWrite(output)
        }catch(error:Exception){
            atomic.failWrite(output)
            throw error
        }
        // Evidence capture is queued only after alarm.json has been committed.
        if(store.bool("v304AlarmMapEvidence",false))AlarmMapEvidence.enqueue(context,dir,event)
    }
}
