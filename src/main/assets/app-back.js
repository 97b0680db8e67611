// Back handling for the cloud app page. CloudActivity inlines this file and then reads the answer
// of window.parallelAppBack(): "closed" or "returned" keep the page, "home" counts towards closing
// the app, and any other answer makes the activity reload the app. A page that brings its own
// handler keeps it.
if (!window.parallelAppBack) {
  window.parallelAppBack = function () {
    var dialog = document.querySelector('dialog[open]');
    if (dialog) {
      dialog.close();
      return 'closed';
    }
    var route = location.hash.replace(/^#\/?/, '');
    if (/\/app\/?$/.test(location.pathname) && !route) return 'home';
    if (history.length > 1) {
      history.back();
      return 'returned';
    }
    return 'lost';
  };
}
