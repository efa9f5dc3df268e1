// The shell's one call for the game page. This runs at document start, before Capacitor's own
// script, so the AppShell plugin is looked up only when the call is made.
window.AppShell = {
  isMaxInstalled: async () => window.Capacitor.Plugins.AppShell.isMaxInstalled(),
};
