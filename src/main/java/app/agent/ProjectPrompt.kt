/*
 * Builds the text given to an agent that creates a project in a freshly made empty folder. The
 * text is a fixed block of build rules, including a Bazel section, then a heading, then the
 * person's request. withRequest joins the two parts, and the template is built once, when the
 * object is first used.
 */
package app.agent

/**
 * The instructions for an agent creating a new project, put in front of
 * the person's request.
 */
object ProjectPrompt {

  /** The request with the build rules in front of it. */
  fun withRequest(request: String): String {
    // Only the request is trimmed here, because the template is already trimmed. A request of "
    // add a CLI " ends the result with the heading, a blank line and "add a CLI".
    return TEMPLATE + "\n\n# What the person asked for\n\n" + request.trim()
  }

  /**
   * trim drops the newlines just inside the quotes, so the text starts at its first heading and
   * the separator above controls the spacing.
   */
  private val TEMPLATE = """
# A new project

This folder was just made, empty, for a new project. Create it here as the person asks below.

- Work only inside this folder.
- Use the stack's official generator when there is one (`gradle init`, `mvn archetype:generate`, `npm create vite`,
  `go mod init`, `uv init`, `cargo new`), then shape what it made. Use the build's wrapper where it has one
  (`gradlew`, `mvnw`), and put it in the project.
- Pin versions: a lockfile, a version catalog, `.nvmrc`, `.bazelversion`, as the stack does it.
- Write a `.gitignore`, and a short README that says how to build, test and run it.
- Write one small test. Build, and run the tests, until they pass. If one cannot pass, say why.
- Do not commit: the person reviews the files first.
- When asked for a choice you can default sensibly, default it and say what you picked.
- Finish by saying how to build, test and run the project, as commands.

When the person asks for Bazel:
- Use Bzlmod: a `MODULE.bazel` with dependencies from the Bazel Central Registry, and no `WORKSPACE` file.
- Pin Bazel in `.bazelversion` (a current LTS release) and run it through Bazelisk (`bazel` or `bazelisk`). If
  neither is installed, ask to install Bazelisk (`brew install bazelisk`, or `npm install -g @bazel/bazelisk`).
- Use each language's standard rules: `rules_java` with `rules_jvm_external` for Maven dependencies, `rules_kotlin`,
  `aspect_rules_js` and `aspect_rules_ts` with pnpm, `rules_go` with `gazelle`, `rules_python`, `rules_rust`.
- Write a `.bazelrc`, and put `bazel-*` and `user.bazelrc` in `.gitignore`.
- Give each package a `BUILD.bazel` with its binary or library target and a test target.
- It is done when `bazel build //...` and `bazel test //...` pass.
""".trim()
}
