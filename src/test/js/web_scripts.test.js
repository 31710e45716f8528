// Checks the SDK's own page scripts (src/main/res/raw) on a small page, injected as ElementFinder
// injects them (after the jQuery the build takes from npm) and called by ElementFinder's own
// snippets, read from its source. jsdom lays nothing out, so the page gives its elements a size.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const {JSDOM, VirtualConsole} = require('jsdom');

const main = path.join(__dirname, '../../main');
const raw = name => fs.readFileSync(path.join(main, 'res/raw', name + '.js'), 'utf8');
const jquery = fs.readFileSync(path.join(__dirname, '../../../target/generated-res/raw/wm_js_jquery_lib.js'), 'utf8');
const finder = fs.readFileSync(path.join(main, 'java/abbi/io/abbisdk/ElementFinder.java'), 'utf8');
const resolver = fs.readFileSync(path.join(main, 'java/abbi/io/abbisdk/VariableResolver.java'), 'utf8');

// A snippet's Java string concatenation, which reads the same in JavaScript, as a function of its variables.
const snippet = (pattern, ...names) => new Function(...names, 'return ' + finder.match(pattern)[1]);
const capture = snippet(/script = ("\(function\(\) \{" \+[\s\S]*?"\}\)\(\)");/, 'x', 'y');
const player = snippet(/return ("\(function\(\)\{" \+[\s\S]*?"\}\(\)\);");/, 'elementDesc');

function page() {
    const {window} = new JSDOM('<body><div id="menu"><a>Home</a><button> Bet now </button>'
        + '<button style="display:none">Old</button></div><p><input value="5"></p></body>', {runScripts: 'outside-only', virtualConsole: new VirtualConsole()});
    window.$ = 'page';
    for (const size of ['offsetWidth', 'offsetHeight']) {
        Object.defineProperty(window.HTMLElement.prototype, size, {get: () => 10});
    }
    window.Element.prototype.getBoundingClientRect = () => ({left: 10, top: 20, width: 100, height: 40});
    window.Element.prototype.scrollIntoViewIfNeeded = () => {};
    return window;
}

// Taps the element (ElementFinder's capture snippet, after the scripts it injects first) and
// plays the description that comes back (its player snippet, after the scripts it prefixes).
function tap(window, el) {
    window.document.elementFromPoint = () => el;
    window.eval(jquery + raw('wm_js_edg_lib') + raw('wmm_js_utils_lib'));
    return window.eval(capture(0, 0));
}
// A description put in a targeting expression and read back with VariableResolver's own pattern.
const shown = new RegExp(JSON.parse(resolver.match(/String regex = ("ELEMENT_CURRENTLY_SHOWN.*?");/)[1]));
const read = element => JSON.parse(shown.exec('ELEMENT_CURRENTLY_SHOWN(' + JSON.stringify(element) + ')')[1]);
const play = (window, element) => window.eval(jquery + raw('wm_js_fe_lib') + player(JSON.stringify(element)));

test('a tapped element is described with its label and type, and its description finds it again', () => {
    const window = page();
    const tapped = tap(window, window.document.querySelector('button'));
    assert.deepStrictEqual(JSON.parse(JSON.stringify(tapped.desc)), {label: 'Bet now', type: 'button'});
    assert.strictEqual(play(window, tapped.element), '10,20,100,40');
    assert.strictEqual(window.$, 'page');
});

test('an element under no id is described by its place, read whole from a targeting expression, and a hidden one is not found', () => {
    const window = page();
    assert.strictEqual(play(window, read(tap(window, window.document.querySelector('input')).element)), '10,20,100,40');
    assert.strictEqual(play(window, tap(window, window.document.querySelectorAll('button')[1]).element), 'null');
});
