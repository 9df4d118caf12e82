/* Not bundled: the pages served by this app do not load this library. */
