// Stand-in for the tool's embedded browser, a renderer that is not part of this module:
// only what AgentBrowser names.
package app

/** The embedded browser window. */
class Browser

/** The pages a browser has visited. */
class History
