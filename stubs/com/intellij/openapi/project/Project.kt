// Stand-in for the host's Project: an open project, known by its name.
package com.intellij.openapi.project

interface Project {
  val name: String
}
