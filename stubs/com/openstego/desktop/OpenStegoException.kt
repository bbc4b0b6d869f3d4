// Stand-in for the OpenStego watermarking library, which no registry serves: written from this
// project's callers, with only the members they use.
package com.openstego.desktop

class OpenStegoException(message: String) : Exception(message)
