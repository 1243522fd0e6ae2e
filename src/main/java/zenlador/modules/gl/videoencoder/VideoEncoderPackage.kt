/*
 * Exposes the GL video encoder as a Unimodules package holding one exported module.
 */
package zenlador.modules.gl.videoencoder

import android.content.Context

import org.unimodules.core.BasePackage
import org.unimodules.core.ExportedModule

class VideoEncoderPackage : BasePackage() {

    override fun createExportedModules(context: Context): List<ExportedModule> {
        // Each call builds a new module tied to the given context.
        return listOf(GLVideoEncoderModule(context))
    }

}
