/* Stand-in for the vendor's native support libraries that the bundle activator loads
   (wbxml isyncxpt isyncstat isyncore isyncconf imsafile imsadb2e imsaconfig): empty
   shared objects; every native method lives in libisync4j.so (isync4j.c). */
