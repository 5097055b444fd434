// Stand-in for the real FUTMAGO script, which this project does not have. It only marks the
// page so that ControlloreWeb sees that the script is running.
window.__futmagoDiagnosi = function () {
  return { attivo: true, indirizzo: location.href };
};
console.log('[FUTMAGO] copia di prova attiva');
