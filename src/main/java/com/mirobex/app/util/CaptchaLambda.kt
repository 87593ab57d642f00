/*
 * Packs eight bodies into one SuspendLambda class, with classId choosing which one runs: a
 * captcha, payments, config or server-list request, a no-op, starting the root shell, checking
 * installed tool binaries, or installing them. invoke builds a fresh copy through create and
 * starts it at once with a Unit result, so each call runs its body from the start and returns in
 * that one pass. Bodies 3 and 4 report ToolsInstaller flags combined with or. They turn I/O
 * failures and most shell failures into ERROR, while a no-root failure propagates.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package com.mirobex.app.util

import android.system.OsConstants
import com.mirobex.app.Application
import com.wireguard.android.util.RootShell.RootShellException
import com.wireguard.android.util.RootShell.RootShellException.Reason
import com.wireguard.android.util.ToolsInstaller
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

class CaptchaLambda(completion: Continuation<*>?, private val classId: Int) :
    SuspendLambda(2, completion as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Each copy keeps the current classId, and any value outside 0 to 6 becomes 7. That selects
     * the same server-list body as the else branch of invokeSuspend. The value argument is not
     * stored.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId) {
        0 -> CaptchaLambda(completion, 0)
        1 -> CaptchaLambda(completion, 1)
        2 -> CaptchaLambda(completion, 2)
        3 -> CaptchaLambda(completion, 3)
        4 -> CaptchaLambda(completion, 4)
        5 -> CaptchaLambda(completion, 5)
        6 -> CaptchaLambda(completion, 6)
        else -> CaptchaLambda(completion, 7)
    }

    /**
     * Runs a new copy rather than this instance, so the same lambda object can be invoked
     * repeatedly, and the copy gets the caller's continuation as its completion.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? = when (classId) {
        0 -> (create(scope, completion as Continuation<Any?>) as CaptchaLambda).invokeSuspend(
            Result.success(Unit)
        )

        // Bodies 1 and 2 have their result dropped here and always hand back Unit; the other
        // bodies return whatever invokeSuspend produced.
        1 -> {
            (create(
                scope, completion as Continuation<Any?>
            ) as CaptchaLambda).invokeSuspend(Result.success(Unit))
            Unit
        }

        2 -> {
            (create(
                scope, completion as Continuation<Any?>
            ) as CaptchaLambda).invokeSuspend(Result.success(Unit))
            Unit
        }

        3 -> (create(
            scope, completion as Continuation<Any?>
        ) as CaptchaLambda).invokeSuspend(Result.success(Unit))

        4 -> (create(
            scope, completion as Continuation<Any?>
        ) as CaptchaLambda).invokeSuspend(Result.success(Unit))

        5 -> (create(
            scope, completion as Continuation<Any?>
        ) as CaptchaLambda).invokeSuspend(Result.success(Unit))

        6 -> (create(
            scope, completion as Continuation<Any?>
        ) as CaptchaLambda).invokeSuspend(Result.success(Unit))

        else -> (create(
            scope, completion as Continuation<Any?>
        ) as CaptchaLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? { return when (classId) {
        0 -> {
            // Rethrows the failure held in result, if any, before any work is done; every branch
            // below starts the same way.
            result.getOrThrow()
            // Sends a GET to the captcha path with no body and no token and returns the response
            // unchanged.
            MiroBexApi.request("/api/captcha", "GET", null, null)
        }

        1 -> {
            result.getOrThrow()
            // Body 1 does nothing beyond that check.
            Unit
        }

        2 -> {
            result.getOrThrow()
            // Body 2 starts the application's root shell and reports only Unit, so a failure
            // reaches the caller solely as an exception from start.
            Application.get().rootShell.start()
            Unit
        }

        3 -> {
            result.getOrThrow()
            val installer = Application.get().toolsInstaller
            val installDir = ToolsInstaller.INSTALL_DIR

            // Without an install directory there is nothing to compare, so the result is ERROR.
            if (installDir != null) {
                // Exits with EALREADY only when every bundled binary matches the installed copy
                val script = StringBuilder()
                // With two executables, the finished script reads cmp -s 'local/a' 'install/a' &&
                // cmp -s 'local/b' 'install/b' && exit EALREADY;. If a cmp fails, the rest of the
                // chain is skipped and the script ends with that nonzero status.
                for (name in ToolsInstaller.EXECUTABLES) {
                    script.append(
                        "cmp -s '" + File(installer.localBinaryDir, name).absolutePath + "' '" +
                                File(installDir, name).absolutePath + "' && "
                    )
                }
                script.append("exit ").append(OsConstants.EALREADY).append(';')
                try {
                    // Identical binaries give YES, others NO, each with the install mode: MAGISK or SYSTEM.
                    if (installer.rootShell.run(null, script.toString()) == OsConstants.EALREADY) {
                        if (installer.willInstallAsMagiskModule()) ToolsInstaller.YES or ToolsInstaller.MAGISK else ToolsInstaller.YES or ToolsInstaller.SYSTEM
                    } else if (installer.willInstallAsMagiskModule()) ToolsInstaller.NO or ToolsInstaller.MAGISK else ToolsInstaller.NO or ToolsInstaller.SYSTEM
                } catch (ignored: IOException) {
                    // An I/O failure while running the script counts as ERROR rather than as a
                    // mismatch.
                    ToolsInstaller.ERROR
                } catch (e: RootShellException) {
                    // Lack of root is the one shell failure passed to the caller; other failures
                    // give ERROR.
                    if (e.reason === Reason.NO_ROOT_ACCESS) throw e
                    ToolsInstaller.ERROR
                }
            } else ToolsInstaller.ERROR
        }

        4 -> {
            result.getOrThrow()
            val installer = Application.get().toolsInstaller
            val rootShell = installer.rootShell
            val localBinaryDir = installer.localBinaryDir
            val executables = ToolsInstaller.EXECUTABLES
            val installDir = ToolsInstaller.INSTALL_DIR

            // Every install attempt stops here with a SecurityException unless the package name
            // starts with com.wireguard., before anything is extracted or run as root.
            if (!installer.context.packageName.startsWith("com.wireguard."))
                throw SecurityException("The tools may only be installed system-wide from the main WireGuard app.")
            // Chooses between writing a module directory and copying into a remounted /system;
            // both paths extract the bundled binaries first.
            if (installer.willInstallAsMagiskModule()) {
                installer.extract()
                StringBuilder().apply {
                    // set -e aborts on the first failing command, and -x echoes each one. The trap
                    // deletes the module directory on interrupt, termination or exit, so an
                    // aborted run leaves no partial module.
                    append("set -ex; trap 'rm -rf /data/adb/modules/wireguard' INT TERM EXIT; ")
                    append(
                        String.format(
                            "rm -rf /data/adb/modules/wireguard/; mkdir -p /data/adb/modules/wireguard%s; ",
                            installDir
                        )
                    )
                    // Writes the module descriptor and the auto_mount marker before any binary is
                    // copied.
                    append("printf 'id=wireguard\nname=WireGuard Command Line Tools\nversion=1.0\nversionCode=1\nauthor=tools_dev\ndescription=Command line tools for WireGuard\nminMagisk=1500\n' > /data/adb/modules/wireguard/module.prop; touch /data/adb/modules/wireguard/auto_mount; ")
                    for (file in executables) {
                        // Each binary goes under the module directory followed by the install
                        // path, so the module tree mirrors where the tool would live.
                        val targetFile = File("/data/adb/modules/wireguard$installDir", file)
                        // A failed chcon is tolerated by || true, so only a cp or chmod failure
                        // aborts the script.
                        append(
                            String.format(
                                "cp '%s' '%s'; chmod 755 '%s'; chcon 'u:object_r:system_file:s0' '%s' || true; ",
                                File(localBinaryDir, file),
                                targetFile, targetFile,
                                targetFile
                            )
                        )
                    }
                    // Clearing the trap at the end lets a fully successful run keep the module
                    // directory instead of deleting it on exit.
                    append("trap - INT TERM EXIT;")
                }.toString().let {
                    try {
                        // A zero exit status gives YES and MAGISK; any other status gives ERROR.
                        if (rootShell.run(null, it) == 0) ToolsInstaller.YES or ToolsInstaller.MAGISK else ToolsInstaller.ERROR
                    } catch (ignored: IOException) {
                        ToolsInstaller.ERROR
                    } catch (e: RootShellException) {
                        if (e.reason === Reason.NO_ROOT_ACCESS) throw e
                        ToolsInstaller.ERROR
                    }
                }
            } else {
                // Only the system path needs the install directory; without it the body returns
                // ENOENT before extracting anything.
                if (installDir == null) return@invokeSuspend OsConstants.ENOENT
                installer.extract()
                // The EXIT trap remounts /system read-only both after a full copy and when set -e
                // aborts partway.
                StringBuilder("set -ex; " + "trap 'mount -o ro,remount /system' EXIT; " + "mount -o rw,remount /system; ").let { command ->
                    for (file in executables) {
                        val targetFile = File(installDir, file)
                        // A failed restorecon is tolerated the same way chcon is in the module
                        // path.
                        command.append(
                            String.format(
                                "cp '%s' '%s'; chmod 755 '%s'; restorecon '%s' || true; ",
                                File(localBinaryDir, file),
                                targetFile,
                                targetFile,
                                targetFile
                            )
                        )
                    }
                    try {
                        // Success gives YES and SYSTEM here, while the module path above gives YES and MAGISK.
                        if (rootShell.run(null, command.toString()) == 0) ToolsInstaller.YES or ToolsInstaller.SYSTEM else ToolsInstaller.ERROR
                    } catch (ignored: IOException) {
                        ToolsInstaller.ERROR
                    } catch (e: RootShellException) {
                        if (e.reason === Reason.NO_ROOT_ACCESS) throw e
                        ToolsInstaller.ERROR
                    }
                }
            }
        }

        5 -> {
            result.getOrThrow()
            // Body 5 sends a GET to the payments path without a token and returns the response
            // unchanged.
            MiroBexApi.request("/api/payments", "GET", null, null)
        }

        6 -> {
            result.getOrThrow()
            // Body 6 fetches the config the same way as the payments body.
            MiroBexApi.request("/api/config", "GET", null, null)
        }

        else -> {
            result.getOrThrow()
            try {
                // A missing servers array gives null, and orEmpty turns that into an empty list.
                MiroBexApi.request("/api/servers", "GET", null, null).optJSONArray("servers")
                    ?.let { arr ->
                        (0 until arr.length()).mapNotNull { idx ->
                            arr.optJSONObject(idx)?.let {
                                Server(
                                    id = it.optString("id"),
                                    name = it.optString("name"),
                                    cc = it.optString("cc", "ch"),
                                    host = it.optString("host"),
                                    port = it.optInt("port", 8080)
                                )
                            }
                        }
                    }
            } catch (ignored: Exception) {
                // Any exception, from the request or from parsing, ends as the same empty list as
                // a response with no servers.
                null
            }.orEmpty()
        }
    } }
}
