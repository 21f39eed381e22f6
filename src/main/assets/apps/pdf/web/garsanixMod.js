window.garsanixPdfUrl = '';
