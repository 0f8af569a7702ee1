/*
 * Supplies NanoHTTPD with temp-file managers that put upload files in a directory resolved when
 * each file is created. Each manager returned by create keeps its own list of the files it handed
 * out, and clear deletes them all and then empties that list. Every file is named with a fresh
 * random key, and getName reports its absolute path rather than that bare name.
 */
package r3.graffiti

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import org.nanohttpd.protocols.http.tempfiles.ITempFile
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager
import org.nanohttpd.util.IFactory

import r3.key.Key256

class CustomTempFileManagerFactory(val getTmpDir:()->File) : IFactory<ITempFileManager> {
    constructor(tmpDir: File): this({ tmpDir })

    override fun create(): ITempFileManager {
        val tmpFileList = mutableListOf<File>()
        return object : ITempFileManager {
            override fun clear() {
                tmpFileList.forEach { it.delete() }
                tmpFileList.clear()
            }

            override fun createTempFile(filename_hint: String?): ITempFile {
                val name = Key256.randomKey().toString()
                // The directory is fetched again for each file, so the supplier may return a
                // different one between files; mkdirs creates it if it is absent.
                val dir = getTmpDir()
                dir.mkdirs()
                val tmpFile = File(dir, name)
                tmpFileList.add(tmpFile)
                return object : ITempFile {
                    override fun delete() {
                        tmpFile.delete()
                    }

                    override fun getName(): String {
                        return tmpFile.absolutePath
                    }

                    override fun open(): OutputStream {
                        // Opening truncates any existing file and wraps the stream in a 512 KiB
                        // buffer.
                        val stream = FileOutputStream(tmpFile)
                        return if (stream is BufferedOutputStream)
                            stream
                        else
                            BufferedOutputStream(stream, 512 * 1024)
                    }
                }
            }
        }
    }
}
