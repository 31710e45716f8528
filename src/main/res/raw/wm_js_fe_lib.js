/*
 * Element finder. It finds the shown page elements an element description names (the ":mt_visible"
 * filter is defined by the snippets that call it). It comes after jQuery, whose globals it gives
 * back to the page, keeping this copy as mtjQuery for the finder and those snippets.
 */
window.mtjQuery = jQuery.noConflict(true);
(function (internals) {
    internals.ElementFinder = {
        findElement: function (desc) {
            return mtjQuery(desc.selector).filter(':mt_visible');
        }
    };
})(window._walkmeInternals = window._walkmeInternals || {});
