/*
 * Holds one serializable distribution record: key, version, client URL and hash, optional client,
 * JRE, extra and fallback builds, module builds, plugins, capability tags, label and note.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; compatibleClientUrl still must be
 * present, yet Kotlin source cannot read it or compatibleJreUrl, as their deprecation level is
 * ERROR.
 */
@Serializable
data class DistributionInfo(
  val key: String,
  val version: String,
  val clientBuild: Build? = null,
  val jreBuild: Build? = null,
  val clientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val compatibleClientUrl: String,
  val clientHash: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val compatibleJreUrl: String?,
  val jreInfo: JreInfo? = null,
  val modules: List<Build>,
  val extraBuild: Build? = null,
  val plugins: PluginInfo? = null,
  val tags: Set<Capability>,
  val label: String? = null,
  val note: String? = null,
  val fallback: Build? = null,
)
